package com.esri.core.ags;

import java.io.Serializable;
import java.util.Locale;

/**
 * The operations a feature layer allows, from its "capabilities" text, a comma separated list
 * such as "Create,Delete,Query,Update,Editing". Names match whatever their case.
 */
public class LayerServiceCapabilities implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String capabilities;

	public LayerServiceCapabilities(String capabilities) {
		this.capabilities = capabilities == null ? "" : capabilities;
	}

	private boolean has(String name) {
		for (String capability : capabilities.split(",")) {
			if (capability.trim().toLowerCase(Locale.ENGLISH).equals(name))
				return true;
		}
		return false;
	}

	public boolean isQuerySupported() {
		return has("query");
	}

	public boolean isEditingSupported() {
		return has("editing");
	}

	public boolean isCreateSupported() {
		return has("create");
	}

	public boolean isUpdateSupported() {
		return has("update");
	}

	public boolean isDeleteSupported() {
		return has("delete");
	}

	@Override
	public int hashCode() {
		return capabilities.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass()
				&& capabilities.equals(((LayerServiceCapabilities) obj).capabilities);
	}

	/** The capabilities text as the service gave it. */
	@Override
	public String toString() {
		return capabilities;
	}
}
