/*
 * Turns raw EXIF values from a Metadata object into display values by looking up a TagFormatter
 * for each tag number in a map that the constructor fills. format(int) reads the tag from the EXIF
 * directory of the held metadata and passes it to format(Object, int), which applies the
 * registered formatter. Date tags are parsed by trying a fixed list of patterns, then wrapped with
 * the DateFormat set through setDateFormat. Units, float conversion and code-to-text tables cover
 * the other registered tags.
 */
package se.dradedex.imaging.exif;

import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import se.dradedex.util.FormattedDate;

/**
 * Format image metadata
 */
public class ImageInfoFormatter implements Serializable {


// TagFormatter implementations
// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 

protected static TagFormatter meterFormatter = new TagFormatter(){
	public Object format(Object data) {
		Rational distance = (Rational) data;
		// Appends the unit to the rational's float value, so a distance of 5/2 gives "2.5m".
		return distance.floatValue() + "m";
	}
};

protected static TagFormatter millimeterFormatter = new TagFormatter(){
	public Object format(Object data) {
		Rational distance = (Rational) data;
		return distance.floatValue() + "mm";
	}	
};

protected static TagFormatter floatFormatter = new TagFormatter(){
	public Object format(Object data) {
		// A string value is converted to a Float by parsing it, so non-numeric text throws
		// NumberFormatException. Any other value must be a Rational.
		if(data instanceof String) {
			return new Float((String) data);
		} else {
			Rational r = (Rational) data;
			return new Float(r.floatValue());
		}
	}
};

protected static TagFormatter commentFormatter = new TagFormatter(){
	public Object format(Object data) {
		return "" + data;
	}	
};

/**
 * Short exposure times are shown as a fraction (1/n), longer ones as a decimal number.
 */
protected static TagFormatter secondFormatter = new TagFormatter(){
	
	public Object format(Object data) {
		Rational time = (Rational) data;
		
		Rational normalisedTime;

		// Below one second, the fraction is reduced to 1/n with truncating division. For example,
		// 3/1000 gives 1000/3 = 333, so 1/333. A zero numerator or denominator makes the division
		// throw ArithmeticException, which format(Object, int) turns into "N/A".
		if (time.getNumerator() < time.getDenominator()){
			normalisedTime = new Rational(1, time.getDenominator() / time.getNumerator());
		}else{
			normalisedTime = new Rational(time.getNumerator() / time.getDenominator(), 1);
		}

		// Only values under 0.3 s use the 1/n form, so 1/250 prints as "1/250s". A value of 1/2
		// prints as "0.5s" from the unreduced rational.
		if((time.floatValue() < 0.3f)) {
			return normalisedTime.toString() + "s";
		} else {
			return time.floatValue() + "s";
		}
	}
};

// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
private Metadata info;

/**
 * Maps each Integer tag number to its TagFormatter.
 */
private HashMap ruleMap = new HashMap();

private DateFormat dateFormat;

/**
 * An instance field rather than static because it reads this object's dateFormat. Text that
 * matches no pattern is returned unchanged.
 */
protected TagFormatter dateFormatter = new TagFormatter(){
	public Object format(Object data) {
		String dateString = data.toString();
		Date d = parseExifDate(dateString);
		if(d != null) {
			return new FormattedDate(d, dateFormat);
		} else {
			return dateString;
		}
	}
};

public ImageInfoFormatter() {
	this(null);
}

public ImageInfoFormatter(Metadata info) {
	this.info = info;
	
	// Each registered tag number gets one formatter. A later put for the same number replaces it.
	put(36867, dateFormatter);
	put(36868, dateFormatter);
	put(37382, meterFormatter);	
	put(37381, floatFormatter);
	put(37378, floatFormatter);
	put(33434, secondFormatter);
	put(37377, floatFormatter);
	put(37386, millimeterFormatter);
	put(33437, floatFormatter);
	put(37510, commentFormatter);
	
	put(37383, new TagFormatter(){
		public Object format(Object data) {
			// An unlisted code falls back to the number's text. A value that is not an Integer
			// throws ClassCastException, which format does not catch.
			switch((Integer)data){
				case 2: return "Center-weighted averaging";
				case 5: return "Evaluative";
				case 3: return "Spot";
			}
			return data.toString();
		}	
	});
	
	put(41495, new TagFormatter(){
		public Object format(Object data) {
			switch ((Integer)data) {
				case 2: return "OneChipColorArea";
				case 5: return "ColorSequentialArea";
				case 7: return "Trilinear";
				case 8: return "ColorSequentialLinear";
				case 1: return "Undefined";
				case 6: return "MonochromeLinear";
				case 3: return "TwoChipColorArea";
				case 4: return "ThreeChipColorArea";
				case 0: return "Undefined";
			}
			return data.toString();
		}	
	});

	put(41486, floatFormatter);
	put(41487, floatFormatter);
	
	put(41488, new TagFormatter(){
		public Object format(Object data) {
			switch((Integer)data){
				case 1: return "None";
				case 2: return "Inch";
				case 3: return "Centimeter";
				case 4: return "Millimeter";
				case 5: return "Micrometer";
			}
			return data.toString();
		}	
	});
}

/**
 * @param df Assign DateFormat to be used
 */
public void setDateFormat(DateFormat df) {
	dateFormat = df;
}

/**
 * @return DateFormat used
 */
public DateFormat getDateFormat() {
	return dateFormat;
}

public void setMetadata(Metadata info) {
	this.info = info;
}

/**
 * Parse a date string, trying a number of known date patterns in turn.
 * 
 * @param exifDate Date string to parse
 * @return parsed Date or null if it couldn't parse
 */
public static Date parseExifDate(String exifDate) {
	// The first pattern that parses wins. DateFormat.parse may stop before the end of the text, so
	// each pattern with a time comes before its date-only form, which would otherwise drop the
	// time.
	String[] patterns = {
		"yyyy:MM:dd HH:mm:ss", 
		"yyyy:MM:dd HH:mm", 
		"dd-MM-yy HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss", 
		"yyyy-MM-dd HH:mm",
		"dd-MM-yyyy HH:mm:ss",
		"dd-MM-yyyy",
		"MM/dd/yy hh:mm a",
		"dd/MM/yyyy HH:mm:ss",
		"dd/MM/yyyy",
		"dd.MM.yy HH:mm",
		"dd.MM.yy",
		"dd.MM.yyyy",
		"yyyyMMdd HHmmss",
		"yyyyMMdd HHmm",
		"HH:mm:ss dd.MM.yyyy",
		"yyyy:MM:dd",
		"yyyy-MM-dd",
		"yyyyMMdd",
		"MM/dd/yy",
	};

	for(int i = 0; i < patterns.length; i++) {
		try {
			DateFormat parser = new SimpleDateFormat(patterns[i]);
			// Non-lenient parsing rejects out-of-range fields such as month 13, so the next
			// pattern is tried instead.
			parser.setLenient(false);
			return parser.parse(exifDate);
		} catch (ParseException ex) {
			continue;
		}
	}
	
	return null;
}

// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
// Format image attribute
// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	
public void put(int tagType, TagFormatter tf) {
	ruleMap.put(new Integer(tagType), tf);
}

public Object format(Object data, int tagType) throws MetadataException {
	try{
		// A missing tag gives an empty string. A tag with no formatter gives the raw value.
		if(data == null) {
			return "";
		}
		
		TagFormatter tf = (TagFormatter) ruleMap.get(new Integer(tagType));
	
		if(tf == null) {
			return data;
		}
		
		return tf.format(data);
	}catch(ArithmeticException ex){
		return "N/A";
	}
}

public Object format(int tagType) throws MetadataException {
	// Needs metadata from the constructor or setMetadata. The no-argument constructor leaves it
	// null.
	Directory dir = info.getDirectory(ExifDirectory.class);
	Object data = dir.getObject(tagType);
	return format(data, tagType);
}

	public static void main(String[] args) throws Exception {
	}
	
}
