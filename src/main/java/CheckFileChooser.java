import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import net.milenix.filters.components.FileChooserSettings;

/**
 * An extension of JFileChooser which checks in ApproveSelection
 * whether a file already exists and asks the user before overwriting it.
 *
 */
public class CheckFileChooser extends JFileChooser {

	private static final long serialVersionUID = -2526265640581206164L;
	protected File currentFile;
	protected boolean originalFileOverwritten = false;

	public CheckFileChooser(File currentFile) {
		String suggestedFileName = new File(currentFile.getParentFile(), "CopyOf"
				+ currentFile.getName()).getPath();
		if (!suggestedFileName.toLowerCase().endsWith(".jpg")
				&& !suggestedFileName.toLowerCase().endsWith(".jpeg")) {
			suggestedFileName += ".jpg";
		}
		this.setSelectedFile(new File(suggestedFileName));
		this.currentFile = currentFile;
		FileChooserSettings filter = new FileChooserSettings();
		filter.addExtension("jpg");
		filter.addExtension("jpeg");
		filter.setDescription("JPEG File (*.jpg)");
		this.setFileFilter(filter);
	}

	/**
	 * Checks for existing images with the same name that are about to
	 * be overwritten
	 */
	@Override
	public void approveSelection() {
		originalFileOverwritten = false;
		String suggestedFileName = this.getSelectedFile().getAbsolutePath();
		String lowerCaseFileName = suggestedFileName.toLowerCase();
		if (!lowerCaseFileName.endsWith(".jpg")
				&& !lowerCaseFileName.endsWith(".jpeg")) {
			suggestedFileName += ".jpg";
			this.setSelectedFile(new File(suggestedFileName));
		}
		if (this.getSelectedFile().exists()) {
			if (this.getSelectedFile().equals(currentFile)) {
				String message = "You are trying to overwrite the original "
						+ "image. Once the image is overwritten the "
						+ "original version can not be restored any more.";
				int returnValue = JOptionPane.showOptionDialog(this, message,
						"Overwrite original image?", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, null, new String[] {
								"Overwrite", "Cancel" }, "Cancel");
				if (returnValue != JOptionPane.YES_OPTION) {
					return;
				}
				originalFileOverwritten = true;
			} else {
				String message = "The image "
						+ this.getSelectedFile().getAbsolutePath()
						+ " already exists. Do you want to overwrite it?";
				int returnValue = JOptionPane.showOptionDialog(this, message,
						"Overwrite existing image?",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, null, new String[] {
								"Overwrite", "Cancel" }, "Cancel");
				if (returnValue != JOptionPane.YES_OPTION) {
					return;
				}
			}
		}
		super.approveSelection();
	}

	/**
	 * Returns true if the original file was replaced by the saved image
	 * and false otherwise.
	 * @return true if the original file was replaced by the saved image
	 * 	and false otherwise.
	 */
	public boolean originalFileWasSelected() {
		return originalFileOverwritten;
	}

}
