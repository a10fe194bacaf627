/*
 * Turns raw attribute values into display strings for popups. With field info, formatValue goes to
 * getCodedValueAndFormat, which asks getDomain for a coded-value domain. Failing that, it tries
 * type or template names for the type-id field, then the field's format, then date formatting.
 * Without field info, the value's text has its "{field}" tokens filled by
 * replaceFieldPlaceholders, which reads the popup's feature and, for an ArcGISPopupInfo, formats
 * each substituted value through getCodedValueAndFormat. The number and date formats are static
 * and shared by all instances.
 */
package com.esri.android.map.popup;

import android.text.TextUtils;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.popup.PopupFieldInfo;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods to format attribute and field values
 * 
 */
public class ArcGISValueFormat {

	/**
	 * The default locale is read once at class load; later locale changes do not alter number
	 * output.
	 */
	private static final NumberFormat numberFormat = NumberFormat
			.getInstance(Locale.getDefault());
	final static java.text.DateFormat dateFormat = DateFormat
			.getDateInstance();
	private Popup popup;

	public ArcGISValueFormat(Popup popup) {
        this.popup = popup;
	}


	public String formatValue(Object value, PopupFieldInfo fieldInfo) {
		return formatValue(popup.mFeatureType, value, fieldInfo);
	}

	/**
	 * A null value gives "" here, whereas the one-argument overload returns null.
	 */
	public String formatValue(FeatureType featureType, Object value, PopupFieldInfo fieldInfo) {
		if(value == null)
			return "";

		return fieldInfo == null ? 
				replaceFieldPlaceholders(featureType, String.valueOf(value)) : 
				getCodedValueAndFormat(featureType, value,fieldInfo);
	}
	/**
	 * This method is used for getting coded value from {@link Domain} and applying format
	 * 
	 *@param featureType Feature type used for looking up the domain of the field
	 *@param value Attribute value to apply format or look for domain
	 *@param fieldInfo {@link PopupFieldInfo}
	 */
	protected String getCodedValueAndFormat(FeatureType featureType, Object value, PopupFieldInfo fieldInfo) {

		if (value == null)
			return "";

			// Popup info that is not an ArcGISPopupInfo is wrapped anew on each call to gain
			// field, type and type-id lookups.
			ArcGISPopupInfo popupInfo;
			if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
				popupInfo = new ArcGISPopupInfo(popup.popupInfo);
			} else {
				popupInfo = (ArcGISPopupInfo) popup.popupInfo;
			}


			String text= value.toString();
			Field field = popupInfo.getField(fieldInfo.getFieldName());
			Domain domain = getDomain(featureType,fieldInfo,field);
			if (domain != null && domain instanceof CodedValueDomain) {
				CodedValueDomain codedValueDomain = (CodedValueDomain) domain;
				text = codedValueDomain.getCodedValues().get(String.valueOf(value));
				// Codes are keyed by string form, so Integer 3 finds "3", but Double 3.0 prints as
				// "3.0" and misses "3". For double fields each key is therefore parsed and
				// compared numerically, skipping empty keys, which would not parse; unmatched
				// codes show the raw value.
				if (text == null) {
					// double field: compare the codes numerically
					if (field != null && field.getFieldType() == Field.esriFieldTypeDouble) {
						for (Map.Entry<String, String> entry : codedValueDomain
								.getCodedValues().entrySet()) {
							if (StringUtils.isEmpty(entry.getKey()))
								continue;
							if (Double.valueOf(entry.getKey()).equals((Double) value)) {
								text = entry.getValue();
								break;
							}
						}
					}
					if (text == null) {
						text = String.valueOf(value);
					}
				}
			}else if (fieldInfo.getFieldName().equals(popupInfo.getTypeIdField())) {
				FeatureType[] types = popupInfo.getTypes();
				if (types !=null) {
					// Reached only when no coded-value domain was found. A type without templates
					// matches on its id and ends the search. A template matches when its
					// prototype's value for this field, or the type id if the prototype lacks the
					// field, equals the value, and its name is shown. That break leaves only the
					// template loop, so a later type can still replace the name.
					outterLoop:for (FeatureType type : types) {
						// display type name if exists no matter what
						if (type.getTemplates() == null) {
							if(type.getId().equals(String.valueOf(value))){
								text = type.getName();
								break outterLoop;
							}
						}else{
							for (FeatureTemplate template : type.getTemplates()) {
								if (template.getPrototype() != null) {
									Object typeID = template.getPrototype().get(fieldInfo.getFieldName());
	
									// if the field name is the type, typeID
									// is not found in the table prototypes
									if (typeID == null) {
										typeID = type.getId();
									}
									if (String.valueOf(typeID).equals(String.valueOf(value))) {
										text = template.getName();
										break;
									}
								}
							}
						}
					}
				}				
			} else {
				boolean formatted =false;
				try {
					// A format on the field info wins; a ParseException keeps the raw text and
					// falls through to date handling.
					if(fieldInfo.getFormat()!=null){//format the value if specified.
						text = fieldInfo.getFormat().formattedValue(value);	
						formatted=true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (!formatted) {
					// date field
					if(field != null
							&& field.getFieldType() == Field.esriFieldTypeDate) {
						// Numeric dates are epoch milliseconds; other values go through
						// DateFormat, and those it rejects with IllegalArgumentException show as
						// raw text.
						if (value instanceof Number) {
							text = formatValue(new Date(((Number) value).longValue()));
						}else {
							try {
								text = formatValue(DateFormat.getDateInstance().format(value));
							} catch (IllegalArgumentException e) {
								text = value.toString();
							}
						}
					}
				}
			}
			return text;
	}

	public Domain getDomain(FeatureType featureType, PopupFieldInfo fieldInfo,Field field) {
		ArcGISPopupInfo popupInfo;
		if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
			popupInfo = new ArcGISPopupInfo(popup.popupInfo);
		} else {
			popupInfo = (ArcGISPopupInfo) popup.popupInfo;
		}

		Domain domain = null;
		String typeIdField=popupInfo.getTypeIdField();
		if(typeIdField!=null && typeIdField.equals(fieldInfo.getFieldName())){
			// For the type-id field a coded domain is built from the feature types, id to name,
			// skipping null types or names; types "1" Oak and "2" Pine give
			// {"1":"Oak","2":"Pine"}.
			LinkedHashMap<String, String> codeValues = new LinkedHashMap<String, String>();
			FeatureType[] types = popupInfo.getTypes();

			if (types != null) {
				for (FeatureType type : types) {
					if(type == null || type.getName()==null){
						continue;
					}
					codeValues.put(type.getId(), type.getName());
				}
			}
			if(codeValues.size() > 0){
				domain = new CodedValueDomain(fieldInfo.getFieldName(),codeValues);	 
			}
		}
		//if not typeIdField
		if (domain == null && featureType != null && featureType.getDomains()!=null) {
			domain = featureType.getDomains().get(fieldInfo.getFieldName());
			if (domain instanceof InheritedDomain) {
				domain = null;
			}
		} 
		if (domain == null && field != null) {
			domain = field.getDomain();
		}  

		return domain;
	}

	String replaceFieldPlaceholders(FeatureType type, String stringToReplace) {
		if(stringToReplace == null) {
			return stringToReplace;
		}
		String result = stringToReplace;

		String placeholder = "\\{[^\\}]*\\}";

		Pattern p = Pattern.compile(placeholder);
		Matcher m = p.matcher(result);
		// Null input, a missing feature, an empty attribute map or text without tokens all return
		// the input unchanged.
		if(popup.feature == null || popup.feature.getAttributes().isEmpty()) {
			return stringToReplace;
		}

		boolean find = false;
		// m keeps scanning the original text while result is rebuilt, so a repeated token is
		// replaced at its first match and later matches change nothing.
		while(m.find()) {
			find = true;
			String fieldName = m.group().substring(1, m.group().indexOf("}"));

			Object attributeValue = popup.feature.getAttributeValue(fieldName);
			
			if (attributeValue != null
					&& popup.popupInfo instanceof ArcGISPopupInfo) {
				ArcGISPopupInfo popupi =(ArcGISPopupInfo) popup.popupInfo;
				for (PopupFieldInfo info : popupi.getFieldInfos().values()) {
					if(info.getFieldName().equalsIgnoreCase(fieldName)){
						attributeValue = this.getCodedValueAndFormat(type, attributeValue, info);
						break;
					}
				}
			}

			// The field name is regex-quoted and the value replacement-quoted, so every occurrence
			// of the exact token is replaced literally; "{CITY}, {STATE}" with CITY "Reno" and
			// STATE null becomes "Reno, ".
			p = Pattern.compile(String.format("\\{%1$s\\}", Pattern.quote(fieldName)));
			result = p.matcher(result)
					.replaceAll(attributeValue == null ? "" : Matcher.quoteReplacement(attributeValue.toString()))
					;
		}

		if(!find) {
			return stringToReplace;
		} else{
			return result;
		}
	}

	/**
	 * The popup description as HTML, each "{field}" token replaced by the field's formatted value,
	 * HTML-encoded so that attribute text cannot add markup.
	 */
	String formatDescription(FeatureType type, String html) {
		if (html == null)
			return null;
		Matcher m = Pattern.compile("\\{[^\\}]*\\}").matcher(html);
		StringBuffer sb = new StringBuffer();
		// Each token is resolved alone, so "{A} and {B}" becomes the encoded value of A, " and ",
		// then the encoded value of B; text between tokens is not encoded.
		while (m.find()) {
			String value = replaceFieldPlaceholders(type, m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(TextUtils.htmlEncode(value == null ? "" : value)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public String formatValue(Object value) {
		if (value == null)
			return null;
		// Integer widens to long and Float to double; with a US default locale 1234567.5 formats
		// as "1,234,567.5".
		if (value instanceof Double) {
			return numberFormat.format(((Double)value).doubleValue());
		} else if (value instanceof Long) {
			return numberFormat.format(((Long)value).longValue());
		} else if (value instanceof Integer) {
			return numberFormat.format(((Integer)value).longValue());
		} else if (value instanceof Float) {
			return numberFormat.format(((Float)value).doubleValue());
		} else if (value instanceof Date) {
			return dateFormat.format(value);
		}else {
			return value.toString();
		}
	}
}
