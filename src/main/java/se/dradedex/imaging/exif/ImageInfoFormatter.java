/*
 * Turns raw EXIF tag values from a metadata-extractor Metadata into display values by looking up a
 * per-tag TagFormatter in ruleMap. The constructor registers the built-in rules, and put can add
 * or replace rules afterward. format(data, tagType) applies the rule for that tag, and
 * format(tagType) first reads the value from the EXIF directory of the Metadata set through the
 * constructor or setMetadata. Date tags are parsed by parseExifDate and wrapped with the
 * DateFormat given through setDateFormat.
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
 * Formats image info. Specify a rule for each tag to format.
 */
public class ImageInfoFormatter implements Serializable {
	/**
	 * Assumes the value is a Rational and appends a meter unit to its float value, for example 5/2
	 * gives "2.5m".
	 */
	protected static TagFormatter meterFormatter = new TagFormatter() {
		public Object format(Object data) {
			Rational distance = (Rational) data;
			return distance.floatValue() + "m";
		}
	};

	protected static TagFormatter millimeterFormatter = new TagFormatter() {
		public Object format(Object data) {
			Rational distance = (Rational) data;
			return distance.floatValue() + "mm";
		}
	};

	/**
	 * Accepts a numeric string or a Rational and always returns a Float.
	 */
	protected static TagFormatter floatFormatter = new TagFormatter() {
		public Object format(Object data) {
			if (data instanceof String)
				return new Float((String)data);
			Rational r = (Rational) data;
			return new Float(r.floatValue());
		}
	};

	// Formats the user comment as plain text
	protected static TagFormatter commentFormatter = new TagFormatter() {
		public Object format(Object data) {
			return data + "";
		}
	};
	
	/**
	 * Short times are shown as a 1/n fraction and longer ones as decimal seconds. For example,
	 * 1/250 takes the fraction branch with denominator 250/1 and is below .3, so it gives the
	 * fraction plus "s". 10/25 is 0.4, so it gives "0.4s". A zero numerator makes the integer
	 * division throw ArithmeticException, which format turns into "N/A".
	 */
	protected static TagFormatter secondFormatter = new TagFormatter() {
		public Object format(Object data) {
			Rational time = (Rational)data;
			
			Rational normalisedTime;
			// Integer division rounds down, so 3/400 becomes 1/133.
			if (time.getNumerator() < time.getDenominator())
				normalisedTime = new Rational(1, time.getDenominator() / time.getNumerator());
			else
				normalisedTime = new Rational(time.getNumerator() / time.getDenominator(), 1);
			
			if (time.floatValue() < .3f) { 
				return normalisedTime.toString() + "s"; 
			}
			else {
				return time.floatValue() + "s";
			}
		}
	};

	private Metadata info;
	/**
	 * Keys are boxed tag numbers and values are TagFormatters. A later put for the same tag
	 * replaces the earlier rule.
	 */
	private HashMap ruleMap = new HashMap();

	private DateFormat dateFormat;
	
	public void setDateFormat(DateFormat df) {
		dateFormat = df;
	}
	
	public DateFormat getDateFormat() {
		return dateFormat;
	}
	
	/**
	 * An instance field rather than static because it reads dateFormat. Field initializers run
	 * before the constructor body, so it is already set when the constructor registers it.
	 */
	protected TagFormatter dateFormatter = new TagFormatter() {
		public Object format(Object data) {
			String dateString = data.toString();
			Date d = parseExifDate(dateString);
			if (d != null)
				return new FormattedDate(d, dateFormat);
			return dateString;
		}
	};
	
	public ImageInfoFormatter() {
		this(null);
	}

	public ImageInfoFormatter(Metadata info) {
		this.info = info;

		put(ExifDirectory.TAG_DATETIME_ORIGINAL, dateFormatter);
		put(ExifDirectory.TAG_DATETIME_DIGITIZED, dateFormatter);
		put(37382, meterFormatter);
		put(37381, floatFormatter);
		put(ExifDirectory.TAG_APERTURE, floatFormatter);
		put(ExifDirectory.TAG_EXPOSURE_TIME , secondFormatter);
		put(37377, floatFormatter);
		put(37386, millimeterFormatter);
		put(ExifDirectory.TAG_FNUMBER, floatFormatter);
		put(ExifDirectory.TAG_USER_COMMENT, commentFormatter);

		put(ExifDirectory.TAG_METERING_MODE, new TagFormatter() {
			public Object format(Object data) {
				// Unboxes the value as an Integer. Codes without a case fall back to their number
				// as text.
				switch ((Integer)data) {
				case 2:
					return "Center-weighted averaging";
				case 3:
					return "Spot";
				case 5:
					return "Evaluative";
				}
				return data.toString();
			}
		});

		put(ExifDirectory.TAG_SENSING_METHOD, new TagFormatter() {
			public Object format(Object data) {
				switch ((Integer)data) {
				// Codes 0 and 1 both give "Undefined".
				case 0:
					return "Undefined";
				case 1:
					return "Undefined";
				case 2:
					return "OneChipColorArea";
				case 3:
					return "TwoChipColorArea";
				case 4:
					return "ThreeChipColorArea";
				case 5:
					return "ColorSequentialArea";
				case 6:
					return "MonochromeLinear";
				case 7:
					return "Trilinear";
				case 8:
					return "ColorSequentialLinear";
				}
				return data.toString();
			}
		});

		put(41486, floatFormatter);
		put(41487, floatFormatter);
		put(41488, new TagFormatter() {
			public Object format(Object data) {
				switch ((Integer)data) {
				case 1:
					return "None";
				case 2:
					return "Inch";
				case 3:
					return "Centimeter";
				case 4:
					return "Millimeter";
				case 5:
					return "Micrometer";
				}
				return data.toString();
			}
		});
	}

	public void setMetadata(Metadata info) {
		this.info = info;
	}
	
	/**
	 * Tries the patterns in order and returns the first successful parse, or null if none matches.
	 * SimpleDateFormat.parse does not need to consume the whole string, so a date-only pattern
	 * would also accept a string with a time and drop the time. That is why patterns with time
	 * come before their date-only forms.
	 */
	public static Date parseExifDate(String exifDate) {
		String[] patterns = new String[] {
				"yyyy:MM:dd HH:mm:ss",
				"yyyy:MM:dd HH:mm",
				"dd-MM-yy HH:mm:ss",
				"yyyy-MM-dd HH:mm:ss",
				"yyyy-MM-dd HH:mm",
				"dd-MM-yyyy HH:mm:ss",
				"dd-MM-yyyy",
				"MM/dd/yy hh:mm a", // 12/08/04 09:41 AM
				"dd/MM/yyyy HH:mm:ss",
				"dd/MM/yyyy",
				"dd.MM.yy HH:mm",
				"dd.MM.yy",
				"dd.MM.yyyy",
				"yyyyMMdd HHmmss",
				"yyyyMMdd HHmm",
				"HH:mm:ss dd.MM.yyyy", // 18:25:16 23.08.2004
				"yyyy:MM:dd",
				"yyyy-MM-dd",
				"yyyyMMdd",
				"MM/dd/yy"
		};
		for (int i=0; i< patterns.length; i++) {
			try {
				DateFormat parser = new SimpleDateFormat(patterns[i]);
				// Non-lenient parsing rejects out-of-range fields such as month 13, so the loop
				// moves on to the next pattern instead of accepting a rolled-over date.
				parser.setLenient(false);
				return parser.parse(exifDate);
			} catch (ParseException pe) {
			}
		}
		return null;
	}

	public void put(int tagType, TagFormatter tf) {
		ruleMap.put(new Integer(tagType), tf);
	}

	/**
	 * Null data gives an empty string, and a tag with no rule returns the raw value unchanged. An
	 * ArithmeticException from a rule gives "N/A"; other exceptions from a rule propagate.
	 */
	public Object format(Object data, int tagType) throws MetadataException {
		try {
			if (data == null)
				return "";
			TagFormatter tf = (TagFormatter) ruleMap.get(new Integer(tagType));
			if (tf == null)
				return data;
			else
				return tf.format(data);
		}
		catch (ArithmeticException ex) {
			return "N/A";
		}
	}

	public Object format(int tagType) throws MetadataException {
		// Needs the Metadata to have been supplied first, because info is dereferenced without a
		// check.
		Directory dir = info.getDirectory(ExifDirectory.class);
		Object data = dir.getObject(tagType);
		return format(data, tagType);
	}
	
	public static void main(String[] args) throws Exception {
	}
}
