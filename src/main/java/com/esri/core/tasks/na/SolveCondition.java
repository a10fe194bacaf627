/*
 * SolveCondition pairs a SolveCode, built directly or from an integer through
 * SolveCode.fromInteger, with an optional array of detail indexes, and turns them into readable
 * messages using the RouteParameters that were solved. Depending on the code, each detail index
 * points into the stops, a barrier list, the restriction or accumulate attribute names, or the
 * attribute parameter values. Stop codes look up each stop's "Name" attribute through
 * getStopRelatedMessage, barrier codes print the index itself, and attribute codes read names or
 * values from the parameters. Details must be set with setDetails before getMessagesForCondition
 * is called, or the per-item codes produce no messages.
 */
package com.esri.core.tasks.na;

import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

class SolveCondition {
	/**
	 * Format templates: %s is filled with a stop name or an attribute name or value, and %d with a
	 * raw barrier index.
	 */
	private static final String insufficient_number_of_stops= "Insufficient number of stops";
	private static final String stop_unlocated = "%s was not located";
	private static final String stop_located_on_non_traversable_element = "%s is located on a non traversable element";
	private static final String stop_located_on_soft_restricted_element = "%s is located on a soft restricted element";
	private static final String point_barrier_unlocated = "Point barrier at index %d was not located";
	private static final String point_barrier_invalid_added_cost_attribute_name = "Point barrier at index %d has an invalid added cost attribute name";
	private static final String line_barrier_invalid_scaled_cost_attribute_name = "Line barrier at index %d has an invalid scaled cost attribute name";
	private static final String line_barrier_does_not_cover_any_network_elements = "Line barrier at index %d does not cover any network elements";
	private static final String polygon_barrier_invalid_scaled_cost_attribute_name = "Polygon barrier at index %d has an invalid scaled cost attribute name";
	private static final String polygon_barrier_does_not_cover_any_network_elements = "Polygon barrier at index %d does not cover any network elements";
	private static final String invalid_impedance_attribute = "%s is an invalid impedance attribute";
	private static final String invalid_restrictions_attribute = "%s is an invalid restriction attribute";
	private static final String invalid_accumulate_attrubte = "%s is an invalid accumulate attribute";
	private static final String invalid_directions_time_attribute = "%s is an invalid directions time attribute";
	private static final String invalid_directions_distance_attribute = "%s is an invalid directions distance attribute";
	private static final String invalid_attribute_parameters_attribute_name = "%s is an invalid attribute parameter value attribute name";
	private static final String invalid_attribute_parameters_parameter_value = "%s is an invalid attribute parameter value parameter value";
	private static final String invalid_attribute_parameters_value_type = "%s is an invalid attribute parameter value type";
	private static final String invalid_attribute_parameters_restrictions_usage_value = "%s is an invalid attribute parameter restrictions usage value";
	private static final String neutral_attribute_parameters_restrictions_usage_value = "%s is a neutral attribute parameter restrictions usage value";
	private static final String traversed_soft_restricted_elements = "Elements with soft restriction: %s were traversed";
	private static final String network_has_no_hierarchy_attribute = "Network has no hierarchy attribute";
	private static final String no_path_found_between_stops = "No path was found between the stops";
	private static final String undefined_input_spatial_reference = "Undefined input spatial reference";
	private static final String undefined_output_spatial_reference = "Undefined output spatial reference";
	private static final String invalid_directions_style = "Invalid directions style";
	private static final String invalid_directions_language = "Invalid directions language";
	private static final String directions_and_time_attribute_mismatch = "Directions and time attribute mismatch";
	private static final String invalid_directions_road_class_attribute = "Invalid directions road class attribute";
	private static final String route_local_start_time_before_unix_epoch = "Route local start time is before the Unix epoch";
	private static final String route_utc_start_time_at_stop_before_unix_epoch = "%s has a UTC start time before the Unix epoch";
	private static final String stop_local_time_window_start_before_unix_epoch = "%s has a local start time before the Unix epoch";
	private static final String stop_utc_time_window_start_before_unix_epoch = "%s has a time window start before the Unix epoch";
	private static final String stop_time_window_is_inverted = "%s has an inverted time window";
	/**
	 * Fallback text for any code that has no case of its own in the switch.
	 */
	private static final String default_message="Network Analyst Error";
	/**
	 * Used as the stop name when a stop has no "Name" attribute, so index 2 gives "Stop at index
	 * 2" and then "Stop at index 2 was not located".
	 */
	private static final String unnamed_stop="Stop at index %d";

	/**
	 * Holds the indexes for per-item codes and stays null until setDetails is called; the same
	 * array reference is stored and returned, with no copy.
	 */
	private int[] mDetails=null;
	/**
	 * When this is null, getMessagesForCondition returns null instead of an array.
	 */
	private SolveCode mCode=null;
	
	/**
	 * Whatever SolveCode.fromInteger returns is stored unchanged, so a null result leads to the
	 * null return in getMessagesForCondition.
	 */
	SolveCondition(int code){
		mCode=SolveCode.fromInteger(code);
	}
	SolveCondition(SolveCode code){
		mCode=code;
	}

	void setDetails(int[] details){
		mDetails=details;
	}
	public int[] getDetails(){
		return mDetails;
	}
	
	public SolveCode getCode(){
		return mCode;
	}
	
	/**
	 * Fills a stop template with the name of the stop at the given index. The stops must be an
	 * NAFeaturesAsFeature, or the cast throws ClassCastException, and the "Name" value must be a
	 * String or null. For example, index 1 naming "Depot" gives "Depot was not located". An index
	 * outside the feature list leaves the template unformatted, so the message keeps its literal
	 * %s.
	 */
	private String getStopRelatedMessage(String message, int index, RouteParameters params){
		String notFound=message;
		NAFeaturesAsFeature nFaf=(NAFeaturesAsFeature)(params.getStops());
		List<Graphic> features=nFaf.getFeatures();
		// The bounds check covers negative and too-large indexes, so a bad stop index never throws
		// here, unlike the attribute-name cases below.
		if (index>=0 &&  index<features.size()){
			Graphic stop=features.get(index);
			String name=(String)stop.getAttributeValue("Name");
			if (name==null){
				name=String.format(unnamed_stop, index);
			}
			notFound=String.format(message, name);			
		}
		return notFound;
	}

	/**
	 * Returns one message per detail index for per-item codes, or a single message for fixed
	 * codes. The array can be empty when details or the looked-up parameter arrays are missing.
	 */
	public String[] getMessagesForCondition(RouteParameters params){
		
		if (mCode==null) return null;
		List<String> messages=new ArrayList<String>();
		// This local copy hides the field, so a null details array loops zero times instead of
		// throwing a NullPointerException in the for-each loops.
		int[] mDetails=this.mDetails!=null ? this.mDetails : new int[0];
		switch (mCode){
		case INSUFFICIENT_NUMBER_OF_STOPS:
			messages.add(insufficient_number_of_stops);
		break;
		case STOP_UNLOCATED:
			// Each detail is treated as an index into the stop features; three indexes give three
			// messages, in the order of the details.
			for (int index:mDetails){
				String message=getStopRelatedMessage(stop_unlocated, index,params );				
			messages.add(message);
			}
		break;
		case STOP_LOCATED_ON_NON_TRAVERSABLE_ELEMENT:
			for (int index:mDetails){
				String message=getStopRelatedMessage(stop_located_on_non_traversable_element, index,params );				
				messages.add(message);
			}			
		break;
		case STOP_LOCATED_ON_SOFT_RESTRICTED_ELEMENT:
			for (int index:mDetails){
				String message=getStopRelatedMessage(stop_located_on_soft_restricted_element, index,params );				
				messages.add(message);
			}						
		break;
		case POINT_BARRIER_UNLOCATED:
			// Barrier codes do not look anything up; the index itself goes into the %d template,
			// so index 4 gives "Point barrier at index 4 was not located".
			for (int index:mDetails){
				String message=String.format(point_barrier_unlocated, index);
				messages.add(message);
			}						
		break;
		case POINT_BARRIER_INVALID_ADDED_COST_ATTRIBUTE_NAME:
			for (int index:mDetails){
				String message=String.format(point_barrier_invalid_added_cost_attribute_name, index);
				messages.add(message);
			}									
			break;
		case LINE_BARRIER_INVALID_SCALED_COST_ATTRIBUTE_NAME: 
			for (int index:mDetails){
				String message=String.format(line_barrier_invalid_scaled_cost_attribute_name, index);
				messages.add(message);
			}												
		break;
		case LINE_BARRIER_DOES_NOT_COVER_ANY_NETWORK_ELEMENTS: 
			for (int index:mDetails){
				String message=String.format(line_barrier_does_not_cover_any_network_elements, index);
				messages.add(message);
			}															
			break;
		case POLYGON_BARRIER_INVALID_SCALED_COST_ATTRIBUTE_NAME: 
			for (int index:mDetails){
				String message=String.format(polygon_barrier_invalid_scaled_cost_attribute_name, index);
				messages.add(message);
			}																		
			break;
		case POLYGON_BARRIER_DOES_NOT_COVER_ANY_NETWORK_ELEMENTS: 
			for (int index:mDetails){
				String message=String.format(polygon_barrier_does_not_cover_any_network_elements, index);
				messages.add(message);
			}																						
			break;
		case INVALID_IMPEDANCE_ATTRIBUTE:
			// Ignores the details and reports the impedance attribute name currently set in the
			// parameters.
			String attribute=params.getImpedanceAttributeName();
			// The variable declared here is in scope for the whole switch block, so later cases
			// assign to it without declaring it again.
			String message=String.format(invalid_impedance_attribute, attribute);
			messages.add(message);
			break;
		case INVALID_RESTRICTION_ATTRIBUTE: 
			// Details index into the restriction names. A null names array gives no messages, but
			// an index past its end throws ArrayIndexOutOfBoundsException, because there is no
			// bounds check here.
			String[] restrictions=params.getRestrictionAttributeNames();
			if (restrictions!=null && mDetails!=null){
				for (int index:mDetails){
					message=String.format(invalid_restrictions_attribute, restrictions[index]);
					messages.add(message);
				}																
			}
			break;
		case INVALID_ACCUMULATE_ATTRIBUTE:
			// Works like the restriction case, but indexes into the accumulate attribute names.
			String[] accumulate=params.getAccumulateAttributeNames();
			if (accumulate!=null && mDetails!=null){
				for (int index:mDetails){
					message=String.format(invalid_accumulate_attrubte, accumulate[index]);
					messages.add(message);
				}																				
			}
			break;
		case INVALID_DIRECTIONS_TIME_ATTRIBUTE:
			// The time attribute message names the impedance attribute, not a separate directions
			// time setting.
			message=String.format(invalid_directions_time_attribute, params.getImpedanceAttributeName());
			messages.add(message);
			break;
		case INVALID_DIRECTIONS_DISTANCE_ATTRIBUTE:
			// Reports the name of the directions length unit constant; a null unit would throw a
			// NullPointerException here.
			message=String.format(invalid_directions_distance_attribute, params.getDirectionsLengthUnit().name());
			messages.add(message);
			break;
		case INVALID_ATTRIBUTE_PARAMETERS_ATTRIBUTE_NAME: 
			// Details index into the attribute parameter values. This case reports the attribute
			// name of each indexed entry, and an index past the array throws, because there is no
			// bounds check.
			AttributeParameterValue[] attrParams=params.getAttributeParameterValues();
			if (attrParams!=null && mDetails!=null){
				for (int index:mDetails){
					message=String.format(invalid_attribute_parameters_attribute_name, attrParams[index].getAttributeName());
					messages.add(message);
				}																				
			}
			break;
		case INVALID_ATRRIBUTE_PARAMETERS_PARAMETER_NAME: 
			attrParams=params.getAttributeParameterValues();
			if (attrParams!=null && mDetails!=null){
				for (int index:mDetails){
					// The parameter name of the indexed entry fills the "parameter value"
					// template.
					message=String.format(invalid_attribute_parameters_parameter_value, attrParams[index].getParameterName());
					messages.add(message);
				}																				
			}
			break;
		case INVALID_ATTRIBUTE_PARAMETERS_VALUE_TYPE: 
			attrParams=params.getAttributeParameterValues();
			if (attrParams!=null && mDetails!=null){
				for (int index:mDetails){
					// The value of the indexed entry is formatted with %s, so any object type
					// prints through its string form.
					message=String.format(invalid_attribute_parameters_value_type, attrParams[index].getValue());
					messages.add(message);
				}																				
			}
			break;
		case INVALID_ATTRIBUTE_PARAMETERS_RESTRICTION_USAGE_VALUE:
			attrParams=params.getAttributeParameterValues();
			if (attrParams!=null && mDetails!=null){
				for (int index:mDetails){
					message=String.format(invalid_attribute_parameters_restrictions_usage_value, attrParams[index].getValue());
					messages.add(message);
				}																				
			}
			break;
		case NEUTRAL_ATTRIBUTE_PARAMETERS_RESTRICTION_USAGE_VALUE:
			attrParams=params.getAttributeParameterValues();
			if (attrParams!=null && mDetails!=null){
				for (int index:mDetails){
					message=String.format(neutral_attribute_parameters_restrictions_usage_value, attrParams[index].getValue());
					messages.add(message);
				}																				
			}
			break;
		case TRAVERSED_SOFT_RESTRICTED_ELEMENTS: 
			// Reuses the restrictions variable declared in the INVALID_RESTRICTION_ATTRIBUTE case
			// and indexes the restriction names again.
			restrictions=params.getRestrictionAttributeNames();
			if (restrictions!=null && mDetails!=null){
				for (int index:mDetails){
					message=String.format(traversed_soft_restricted_elements, restrictions[index]);
					messages.add(message);
				}																
			}
			break;
		// The cases from here to ROUTE_LOCAL_START_TIME_BEFORE_UNIX_EPOCH add one fixed message
		// and do not use the details.
		case NETWORK_HAS_NO_HIERARCHY_ATTRIBUTES:
			messages.add(network_has_no_hierarchy_attribute);
			break;
		case NO_PATH_FOUND_BETWEEN_STOPS:
			messages.add(no_path_found_between_stops);
			break;
		case UNDEFINED_INPUT_SPATIAL_REFERENCE:
			messages.add(undefined_input_spatial_reference);
			break;
		case UNDEFINED_OUTPUT_SPATIAL_REFERENCE:
			messages.add(undefined_output_spatial_reference);
			break;
		case INVALID_DIRECTIONS_STYLE:
			messages.add(invalid_directions_style);
			break;
		case INVALID_DIRECTIONS_LANGUAGE:
			messages.add(invalid_directions_language);
			break;
		case DIRECTIONS_TIME_AND_IMPEDANCE_ATTRIBUTE_MISMATCH:
			messages.add(directions_and_time_attribute_mismatch);
			break;
		case INVALID_DIRECTIONS_ROAD_CLASS_ATTRIBUTE:
			messages.add(invalid_directions_road_class_attribute);
			break;
		case ROUTE_LOCAL_START_TIME_BEFORE_UNIX_EPOCH: 
			messages.add(route_local_start_time_before_unix_epoch);
			break;
		case ROUTE_UTC_START_TIME_AT_STOP_BEFORE_UNIX_EPOCH: 
			// The time-related stop codes go through getStopRelatedMessage, so they get the same
			// name lookup and out-of-range behavior as the stop location codes.
			for (int index:mDetails){
				message=getStopRelatedMessage(route_utc_start_time_at_stop_before_unix_epoch, index,params );				
				messages.add(message);
			}										
		break;
		case STOP_LOCAL_TIME_WINDOW_STARTS_BEFORE_UNIX_EPOCH: 
			for (int index:mDetails){
				message=getStopRelatedMessage(stop_local_time_window_start_before_unix_epoch, index,params );				
				messages.add(message);
			}										
		break;
		case STOP_UTC_TIME_WINDOW_STARTS_BEFORE_UNIX_EPOCH: 
			for (int index:mDetails){
				message=getStopRelatedMessage(stop_utc_time_window_start_before_unix_epoch, index,params );				
				messages.add(message);
			}										
		break;
		case STOP_TIME_WINDOW_IS_INVERTED: 
			for (int index:mDetails){
				message=getStopRelatedMessage(stop_time_window_is_inverted, index,params );				
				messages.add(message);
			}										
		break;
		// Any other code, including one added to SolveCode later without a case here, produces the
		// generic default message.
		default:
			messages.add(default_message);
			break;
		}
	// The array is sized to the list, so toArray fills it without allocating a second array.
	return messages.toArray(new String[messages.size()]);
	}
	
}
