/*
 * Looks up localized UI texts in a resource bundle under the program directory, formats them with
 * MessageFormat, and marks missing keys as !key!. A second lookup path uses a bundle for the
 * caller's own package, caches the most recent one, and can fall back to the global bundle.
 * Objects registered with maintainTranslated have the texts, tooltips, titles and tab titles of
 * their annotated fields pushed in by reflection. setTexts() repeats this for all registered
 * objects, for example after reloadBundle() has loaded the bundle again.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import se.dradedex.util.Multilingual;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

public class Msg
{
	/**
	 * Base name shared by the global bundle and the per-package bundles.
	 */
	static final String BUNDLE_NAME = "texts/texts"; //$NON-NLS-1$
	
	/**
	 * Must stay declared above charsetNames, whose initializer calls get() and needs this bundle
	 * already loaded.
	 */
	private static SmartResourceBundle RESOURCE_BUNDLE = SmartResourceBundle.getBundle( Config.getConfig( ).progDir, BUNDLE_NAME ); //$NON-NLS-1$

	/**
	 * Charset names offered for choice: the common ones first, then a localized entry from the
	 * bundle that separates them from the rest.
	 */
	private static final String[] charsetNames = new String[]{
         "ISO-8859-1",
         "MacRoman",
         "US-ASCII",
         "UTF-16",
         "UTF-16BE",
         "UTF-16LE",
         "UTF-8",
         "windows-1252",
        // Other available charsets
         get( "ui.internationalJavaInfo" ),
         "Big5",
         "Big5-HKSCS",
         "EUC-CN",
         "EUC-JP",
         "euc-jp-linux",
         "EUC-KR",
         "EUC-TW",
         "GB18030",
         "GBK",
         "ISCII91",
         "ISO-2022-CN-CNS",
         "ISO-2022-CN-GB",
         "ISO-2022-KR",
         "ISO-8859-2",
         "ISO-8859-3",
         "ISO-8859-4",
         "ISO-8859-5",
         "ISO-8859-6",
         "ISO-8859-7",
         "ISO-8859-8",
         "ISO-8859-9",
         "ISO-8859-13",
         "ISO-8859-15",
         "JIS0201",
         "JIS0208",
         "JIS0212",
         "Johab",
         "KOI8-R",
         "Shift_JIS",
         "TIS-620",
         "windows-1250",
         "windows-1251",
         "windows-1253",
         "windows-1254",
         "windows-1255",
         "windows-1256",
         "windows-1257",
         "windows-1258",
         "windows-936",
         "windows-949",
         "windows-950"
    };

	private Msg( ) { }
    
    /**
     * Replaces the global bundle. Registered objects only receive the new texts when setTexts()
     * runs.
     */
    public static void reloadBundle( )
    {
        RESOURCE_BUNDLE = SmartResourceBundle.getBundle( Config.getConfig( ).progDir, BUNDLE_NAME );
    }
    
    static String[] getCharsetNames( )
    {
        return charsetNames;
    }
    
    @Deprecated
    public static String getString( String key )
    {
        return get( key );
    }

	/**
	 * A missing key yields the key wrapped in exclamation marks, e.g. "!ui.foo!" for "ui.foo", so
	 * untranslated text stands out in the UI; in debug mode the exception is rethrown instead.
	 */
	public static String get( String key ) 
    {
		try 
        {
			return RESOURCE_BUNDLE.getString( key );
		} 
        catch ( MissingResourceException e ) 
        {
            if ( debugMode )
                throw e;
			return '!' + key + '!';
		}
	}
    
    public static Locale getLocale( )
    {
        Locale locale = RESOURCE_BUNDLE.getLocale( );
        // Falls back to US when the bundle reports no locale.
        return locale != null ? locale : Locale.US;
    }

    public static String get( String key, Object... params ) 
    {
        // Fills the numbered placeholders in order: a text "{0} of {1}" with 3 and 10 gives "3 of
        // 10".
        return MessageFormat.format( get( key ), params );
    }
    
    /**
     * One string parameter: a formatting call, like get( key, params ).
     */
    public static String get( String key, String param )
    {
        return get( key, new Object[] { param } );
    }

    /**
     * Looks the key up in the bundle of the caller's package, falling back to the global bundle.
     */
    public static String get( Object caller, String key )
    {
        String text = getString( caller, key );
        // A result equal to the miss marker means the package bundle lacks the key, so the global
        // bundle is asked.
        return text.equals( '!' + key + '!' ) ? get( key ) : text;
    }
    
    public static String getString( Object caller, String key, Object... params ) 
    {
        return MessageFormat.format( getString( caller, key ), params );
    }
    
    
    

    /**
     * Cache of the last package bundle. It is reloaded only when the caller's package differs from
     * the previous call's, so calls alternating between two packages reload it each time.
     */
    protected static Package lastCallerPackage;
    protected static SmartResourceBundle temporaryBundle;

    public static String getString( Object caller, String key )
    {
    	try 
        {
            Package pkg = caller.getClass( ).getPackage( );
            if ( !pkg.equals( lastCallerPackage ) )
            {
			    temporaryBundle = SmartResourceBundle.getBundle( caller.getClass( ), BUNDLE_NAME ); //$NON-NLS-1$
                lastCallerPackage = pkg;
            }
			return temporaryBundle.getString( key );
		} 
        catch ( MissingResourceException e ) 
        {
			// This lookup never throws for a missing key, whether or not debug mode is on.
			return '!' + key + '!';
		}
	}


    /**
     * Registered objects stay referenced here until releaseFromTranslation removes them.
     */
    protected static Set toTranslate = new HashSet( );
    
    /**
     * Registers the object and applies its texts at once.
     */
    public static void maintainTranslated( Object o )
    {
        toTranslate.add( o );
        setTexts( o );
    }

    public static void releaseFromTranslation( Object o )
    {
        toTranslate.remove( o );
    }

    public static void setTexts( )
    {
        for ( Object o : toTranslate )
        {
            setTexts( o );
        }
    }
        
    /**
     * Only fields declared by the object's own class are scanned, not inherited ones. Any failure,
     * including an annotated field of an unsupported type, is rethrown wrapped in a
     * RuntimeException.
     */
    public static void setTexts( Object o ) // all annotated fields
    {
        try
        {
            for ( Field f : o.getClass( ).getDeclaredFields( ) )
            {
                f.setAccessible( true );
                
                Text textAnn = f.getAnnotation( Text.class );
                if ( textAnn != null )
                {
                    String key = makeKey( textAnn.value( ), f );
                    
                    // The annotation's postfix is appended unchanged after the looked-up text.
                    String result = get( key ) + textAnn.postfix( );
                    
                    // Actions receive the text as their NAME. Components receive it through a
                    // reflective setText call, so any component class with a public
                    // setText(String) works.
                    if ( Action.class.isAssignableFrom( f.getType( ) ) )
                    {
                        Action a = ( Action )f.get( o );
                        a.putValue( Action.NAME, result );
                    }
                    else if ( JComponent.class.isAssignableFrom( f.getType( ) ) )
                    {
                        Method method = f.get( o ).getClass( ).getMethod( "setText", String.class );
                        method.invoke( f.get( o ), result );
                    }                    
                    else
                        throw new RuntimeException( "Annotated element " + f.getName( ) + " is not an Action or JComponent" );
                }

                ToolTipText toolTipAnn = f.getAnnotation( ToolTipText.class );
                if ( toolTipAnn != null )
                {
                    // Tooltip keys get a "ToolTip" suffix by default: a field openAction with an
                    // empty value looks up "ui.openToolTip".
                    String key = makeKey( toolTipAnn.value( ), f, "ToolTip" );

                    String result = get( key );
                    
                    if ( Action.class.isAssignableFrom( f.getType( ) ) )
                    {
                        Action a = ( Action )f.get( o );
                        a.putValue( Action.SHORT_DESCRIPTION, result );
                    }
                    else if ( JComponent.class.isAssignableFrom( f.getType( ) ) )
                    {
                        JComponent comp = ( JComponent )f.get( o );
                        comp.setToolTipText( result );
                    }                  
                    else
                        throw new RuntimeException( "Annotated element " + f.getName( ) + " is not an Action or JComponent" );
                }
                
                Title titleAnn = f.getAnnotation( Title.class );
                if ( titleAnn != null )
                {
                    String key = makeKey( titleAnn.value( ), f );
                    
                    String result = get( key );
                    
                    // setTitle is found on the field's runtime class, so the field's value must
                    // have a public setTitle(String).
                    Method method = f.get( o ).getClass( ).getMethod( "setTitle", String.class );
                    method.invoke( f.get( o ), result );
                }
           
                TabTitle tabTitleAnn = f.getAnnotation( TabTitle.class );
                if ( tabTitleAnn != null )
                {
                    String key = makeKey( tabTitleAnn.value( ), f );
                    
                    String result = get( key );
                    
                    Component comp = ( Component )f.get( o );
                    // The title is applied only while the component sits directly in a
                    // JTabbedPane; otherwise the text is looked up but not used.
                    if ( comp.getParent( ) instanceof JTabbedPane )
                    {
                        JTabbedPane tabs = ( JTabbedPane )comp.getParent( );
                        
                        int index = tabs.indexOfComponent( comp );
                        
                        if ( index != -1 )
                        {
                            tabs.setTitleAt( index, result );
                        }
                    }
                }
                
                // Multilingual fields are told about the language change; null fields are skipped.
                if ( Multilingual.class.isAssignableFrom( f.getType( ) ) )
                {
                    Multilingual ml = ( Multilingual )f.get( o );
                    if ( ml != null )
                        ml.languageUpdated( );
                }
            }                
        }
        catch ( Exception ex )
        {
            throw new RuntimeException( ex );
        }
    }
    
    private static String makeKey( String raw, Field f )
    {
        return makeKey( raw, f, "" );
    }
    
    private static String makeKey( String raw, Field f, String defaultExtension )
    {
        if ( raw.length( ) == 0 )
            return "ui." + baseNameOf( f ) + defaultExtension; // since we left out this explicitly, this is considered the default.
        String s = raw.replaceAll( "~", baseNameOf( f ) );
        return s;
    }
    
    private static String[] extensions = { "Action", "Label" };
    
    /**
     * Strips the first suffix that matches, in the order of extensions. A name ending in neither
     * suffix, such as "title", is kept whole.
     */
    private static String baseNameOf( Field f )
    {
        String s = f.getName( );
        for ( String ext : extensions )
            if ( s.endsWith( ext ) )
                return s.substring( 0, s.length( ) - ext.length( ) );
        return s;
    }
    
    /**
     * When true, get(key) rethrows missing keys; the per-package lookup is unaffected.
     */
    protected static boolean debugMode = false;
}
