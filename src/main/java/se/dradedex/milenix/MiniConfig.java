/*
 * Lazily creates one shared record of the program directory and of the skins and plugins folders
 * beneath it.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.Serializable;

public class MiniConfig implements Serializable
{
	private static MiniConfig theConfig;
    
    /**
     * Starts as the working directory.
     */
    public File progDir = new File( "" ).getAbsoluteFile( );
    
	public File skinsDir;
	public File pluginsDir;
    
	/**
	 * If there is no skins folder under the working directory, the program directory is taken from
	 * the milenix.installation.dir property. Failing that, it is the folder holding the class path
	 * entry, provided that entry exists; for example, "lib/app.jar" gives "lib" and skins under
	 * "lib/skins". The folders are then recomputed.
	 */
	private MiniConfig( ) 
    {
        newProgDir( );
        if ( !skinsDir.exists( ) )
        {
            String instDirName = System.getProperty( "milenix.installation.dir" );
            if ( instDirName != null )
            {
                progDir = new File( instDirName );
            }
            else
            {            
                File classPath = new File( System.getProperty( "java.class.path" ) );
                if ( classPath.exists( ) )
                    progDir = classPath.getAbsoluteFile( ).getParentFile( );
            }
        
            newProgDir( );
        }
 	}
    
    /**
     * The object is created on the first call, and later calls return that same object.
     */
    public static MiniConfig getMiniConfig( )
    {
        if ( theConfig == null )
            theConfig = new MiniConfig( );
        return theConfig;
    }
    
    private void newProgDir( )
    {
        skinsDir = new File( progDir, "skins" );
        pluginsDir = new File( progDir, "plugins" );
    }
}
