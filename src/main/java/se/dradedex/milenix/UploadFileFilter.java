package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used as a general file filter for the Publish and cleanup
 * functions.  It filters out all files whose names match the ignore pattern,
 * files with an extension <tt>.jap</tt> and <tt>.DS_Store</tt> files.
 */
class UploadFileFilter implements FileFilter
{
	private Pattern pattern;
	public UploadFileFilter(String ignorePattern) {
		pattern = Pattern.compile(ignorePattern);
	}

	public UploadFileFilter() {
		pattern = pattern = Pattern.compile("");
	}

	/**
	 * matches() needs the whole name to fit the pattern. .jap and .DS_Store entries are always
	 * rejected, whatever the pattern.
	 */
	public boolean accept(File file)
	{
		String name = file.getName();
		Matcher m = pattern.matcher(name);
		if (!(m.matches() || name.endsWith(".jap") || name.equals(".DS_Store")))
			return true;
		else 
		{
			return false;
		}
	}
}
