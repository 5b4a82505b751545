package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dradedex.util.FileFilters;

/**
 * Control which files to include or exclude.
 */
public class AlbumFileFilter implements FileFilter, Serializable {

private String outputPath;
private Set ignoreDirs = new HashSet();
private Pattern ignorePattern;
private Pattern includePattern;
String pageExtension;

/**
 * Output-directory rules apply only when outputDir is given. Directory names are stored lower-case
 * to match the lower-cased names in accept. ignorePattern must be a valid, non-null regex.
 */
public AlbumFileFilter(AlbumBean engine, File outputDir, String ignorePattern) {
	this.pageExtension = engine.getPageExtension();
	if(outputDir != null) {
		outputPath = outputDir.getAbsolutePath();

		ignoreDirs.add(engine.getResourceDirectory().toLowerCase());
		ignoreDirs.add("gifs".toLowerCase());
		ignoreDirs.add(engine.getThumbnailDirectory().toLowerCase());
		ignoreDirs.add(engine.getSlideDirectory().toLowerCase());
	}
	this.ignorePattern = Pattern.compile(ignorePattern, Pattern.CASE_INSENSITIVE);
	// Include criterias
	String ip = engine.getIncludePattern();
	if(ip != null && ip.length() > 0) {
		includePattern = Pattern.compile(engine.getIncludePattern(), Pattern.CASE_INSENSITIVE);
	}
}

public boolean accept(File file) {
	String name = file.getName();
	Matcher m = ignorePattern.matcher(name);
	// Perform a first ignore check
	if(m.matches() ||
			name.endsWith(".jap") ||
			name.endsWith(".properties") ||
			name.endsWith(pageExtension) ||
			name.equals(".milenix") ||
			name.equals("albumfiles.txt")
			) {
		return false;
	}

	// Perform the real filter work
	if(file.isDirectory()) {
		// Check Outdir specifics
		if(outputPath != null && !ignoreDirs.contains(name.toLowerCase())) {
			// Rejects the output directory and its ancestors. The test compares whole path
			// components, so with output /a/album a directory /a/al is accepted. Without an
			// output path, every directory is rejected.
			String dir = file.getAbsolutePath();
			if(!dir.endsWith(File.separator)) dir += File.separator;
			if(!(outputPath + File.separator).startsWith(dir)) {
				return true;
			}
		}
	} else {
		// When an include pattern is set, it alone decides which files are accepted, and the
		// support and icon checks are skipped.
		if (includePattern != null) {
			Matcher includeMatcher = includePattern.matcher(name);
			if (includeMatcher.matches()) {
				return true;
			} else {
				return false;
			}
		} else if(file.exists() && !FileFilters.isFileSupported(file)) {
			// Existing unsupported files are only included if they have an icon
			return FileFilters.hasIcon(file);
		}
		return true;
	}
	return false;
}

}

// eof
