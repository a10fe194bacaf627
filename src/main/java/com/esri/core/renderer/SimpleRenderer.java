package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The simple renderer contains one symbol that is applied to all graphics in a
 * single layer.
 */
public class SimpleRenderer extends BaseRenderer {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "simple";

	String label;
	String description;
	Symbol symbol = null;


	/**
	 * Instantiates a new simple renderer from its JSON representation.
	 */
  	public SimpleRenderer(JsonNode json) throws Exception {
		super(json);
		if (json == null)
			return;
		JsonNode node = json.get("symbol");
		if (node != null) {
			symbol = SymbolHelper.parseSymbol(node);
		}
		node = json.get("label");
		if (node != null) {
			label = node.getTextValue();
		}
		node = json.get("description");
		if (node != null) {
			description = node.getTextValue();
		}
	}

	/**
	 * Instantiates a new simple renderer with a symbol.
	 * 
	 * @param symbol
	 *            The symbol we will use for renderring a graphic.
	 */
	public SimpleRenderer(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * Always returns an equal symbol.
	 * 
	 * @param graphic
	 *            The graphic to be drawn.
	 * @return The symbol for this graphic as defined by the renderer.
	 */
        @Deprecated
	public Symbol getSymbol(Graphic graphic) {
		return getSymbol((Feature) graphic);
	}

	/**
	 * This method gets the renderer's label.
	 * 
	 * @return The label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * This method sets the renderer's legend label.
	 * 
	 * @param label
	 *            The label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * This method get the renderer's description.
	 * 
	 * @return The description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * This method sets the renderer's legend description.
	 * 
	 * @param description
	 *            The description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	protected void toJson(JsonGenerator jsonGen) throws Exception {
		super.toJson(jsonGen);
	
		JsonUtils.writeString(jsonGen, "label", label);
		JsonUtils.writeString(jsonGen, "description", description);
		if (symbol != null) {			
			jsonGen.writeFieldName("symbol");
			// writeRaw bypasses the generator's value handling, so the separator after the field
			// name is written by hand.
			jsonGen.writeRaw(':');
			jsonGen.writeRaw(symbol.toJson());
		}
	}

	/**
	 * Only the symbol counts, matching equals; label, description and rotation settings are
	 * ignored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleRenderer other = (SimpleRenderer) obj;
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		return true;
	}

    @Override
    public Symbol getSymbol(Feature feature) {
        // The feature is never inspected, so every feature, even null, gets the same symbol.
        return symbol;
    }


    @Override
    protected String getType() {
        return TYPE;
    }

}
