package com.esri.core.map;

/**
 * The domain of a feature type's field that is the field's own domain.
 */
public class InheritedDomain extends Domain {

	private static final long serialVersionUID = 1L;
}
