/*
 * Wraps either a folder tree node or a single MileNixObject for drag and drop. It offers the
 * wrapped object under its own flavor and also as the standard file-list flavor. The constructor
 * fixes the flavor array. getTransferData maps each flavor back to the field that was set, and
 * turns the entry's file into a one-element list for the file-list flavor.
 */
package se.dradedex.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;

import se.dradedex.milenix.AlbumObject;

/**
 * Carries either a folder tree node or a MileNixObject, depending on the constructor. The other
 * field stays null.
 */
public class MileNixTransferable implements Transferable
{
	private MileNixExplorer.FolderTreeNode node;
	private MileNixObject jao;
	
	public static final DataFlavor folderTreeNodeFlavor = new DataFlavor(MileNixExplorer.FolderTreeNode.class, "MileNix folder tree node");
	public static final DataFlavor milenixObjectFlavor = new DataFlavor(MileNixObject.class, "MileNix object");
	public static final DataFlavor albumObjectFlavor = new DataFlavor(AlbumObject.class, "Album object");
	
	private DataFlavor[] flavors;
	
	public MileNixTransferable(MileNixExplorer.FolderTreeNode node)
	{
		this.node = node;
		this.flavors = new DataFlavor[] { folderTreeNodeFlavor, DataFlavor.javaFileListFlavor };
	}
	
	public MileNixTransferable(MileNixObject jao)
	{
		this.jao = jao;
		this.flavors = new DataFlavor[] { milenixObjectFlavor, DataFlavor.javaFileListFlavor };
	}
	
	public DataFlavor[] getTransferDataFlavors()
	{
		// A copy, so callers cannot change the flavors this instance reports.
		return (DataFlavor[])flavors.clone();
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		for (int i = 0; i < flavors.length; i++)
		{
			if (flavor.equals(flavors[i])) return true;
		}
		return false;
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		if (flavor.equals(folderTreeNodeFlavor))
		{
			return node;
		}
		
		if (flavor.equals(milenixObjectFlavor))
		{
			return jao;
		}
		
		if (flavor.equals(DataFlavor.javaFileListFlavor))
		{
			// node is set only by the folder constructor, so this picks the file of whichever
			// object was wrapped.
			if (node != null)
			{
				return Collections.singletonList(node.getAlbumObject().getFile());
			}
			else
			{
				return Collections.singletonList(jao.ao.getFile());
			}
		}
		
		// Any flavor not matched above is rejected.
		throw new UnsupportedFlavorException(flavor);
	}
}
