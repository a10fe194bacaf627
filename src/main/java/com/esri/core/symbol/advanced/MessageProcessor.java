package com.esri.core.symbol.advanced;

import android.os.Environment;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.symbol.advanced.MessageProcessorInternal;
import com.esri.core.map.Graphic;

import java.io.FileNotFoundException;

/**
 * The advanced symbology message processor is responsible for mapping a message to the {@link SymbolDictionary}.
 */
public class MessageProcessor {
	protected static String defaultDictionaryFolder;
	private static String dictionaryFolderSuffix;
	
	private MessageProcessorInternal messageProcessorInternal;
	private SymbolDictionary symbolDictionary;
	private String dictionaryPath;
	private SymbolDictionary.DictionaryType dictionaryType;
	
	static {
		// Native runtime is set up before any instance exists. The default folder is computed once
		// at class load. It uses the external storage root when mounted and "/sdcard" otherwise,
		// so a later mount does not change it.
		RuntimeHelper.initialize();			
		
		dictionaryFolderSuffix = "/ArcGIS/SymbolDictionary";
		defaultDictionaryFolder = "/sdcard" + dictionaryFolderSuffix; 
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			defaultDictionaryFolder = Environment.getExternalStorageDirectory()
					.getPath() + dictionaryFolderSuffix;
	}
	
	/**
	 * Create a new MessageProcessor instance to process messages and generate renderings on the specified symbol layer.
	 * 
	 * @param type The dictionary type to use.
	 * 
	 * @param symbolLayer MessageGroupLayer that the advanced symbology rendering will be drawn on.
	 * The reference to the groupLayer is used when creating the advanced symbol instances and passing the
	 * symbol instance to the the specified symbol layer i.e. it draws the symbol.
	 * 
	 * @throws IllegalArgumentException if symbolLayer is null or MessageGroupLayer instance already passed
	 * to a MessageProcessor.
	 * 
	 * @throws FileNotFoundException Thrown if the symbol dictionary file is missing 
	 */
	public MessageProcessor(SymbolDictionary.DictionaryType type, MessageGroupLayer symbolLayer) throws FileNotFoundException {
		// SymbolDictionary later expects a file inside this folder named after the type, e.g.
		// "Mil2525C.dat" for MIL2525C.
		this(type, symbolLayer, defaultDictionaryFolder);
	}
	
	/**
	 * Create a new MessageProcessor instance to process messages and generate renderings on the specified symbol layer.
	 * 
	 * @param type The dictionary type to use.
	 * 
	 * @param symbolLayer MessageGroupLayer that the advanced symbology rendering will be drawn on.
	 * The reference to the groupLayer is used when creating the advanced symbol instances and passing the
	 * symbol instance to the the specified symbol layer i.e. it draws the symbol.
	 * 
	 * @param dictionaryPath The full path to the dictionary database file and other dictionary files.
	 * 
	 * @throws IllegalArgumentException if symbolLayer is null or MessageGroupLayer instance already passed
	 * to a MessageProcessor.
	 * 
	 * @throws FileNotFoundException Thrown if the symbol dictionary file is missing. 
	 */
	public MessageProcessor(SymbolDictionary.DictionaryType type, MessageGroupLayer symbolLayer, String dictionaryPath) throws FileNotFoundException {
		// A scale factor of 1.0 draws symbols at their normal size.
		this(type, symbolLayer, dictionaryPath, 1.0d);
	}
	
	/**
	 * Create a new MessageProcessor instance to process messages and generate renderings on the specified symbol layer.
	 * 
	 * @param type The dictionary type to use.
	 * 
	 * @param symbolLayer MessageGroupLayer that the advanced symbology rendering will be drawn on.
	 * The reference to the groupLayer is used when creating the advanced symbol instances and passing the
	 * symbol instance to the the specified symbol layer i.e. it draws the symbol.
	 * 
	 * @param dictionaryPath The full path to the dictionary database file and other dictionary files.
	 * 
	 * @param symbolScaleFactor Symbols are drawn with this scale factor. It supports size scaling on advanced symbols.
	 * 
	 * @throws IllegalArgumentException if symbolLayer is null or MessageGroupLayer instance already passed
	 * to a MessageProcessor.
	 * 
	 * @throws FileNotFoundException Thrown if the symbol dictionary file is missing. 
	 */
	public MessageProcessor(SymbolDictionary.DictionaryType type, MessageGroupLayer symbolLayer, String dictionaryPath, double symbolScaleFactor) throws FileNotFoundException {
		// Both checks run before the native processor is created. The second rejects a layer that
		// already reports a processor.
		if(symbolLayer == null) 
			throw new IllegalArgumentException("MessageGroupLayer cannot be null");
		
		if(symbolLayer.getMessageProcessor() != null)
			throw new IllegalArgumentException("MessageGroupLayer already has the MessageProccesor bound to it");

		// type.toString() yields the dictionary name, such as "Mil2525C". A null type throws
		// NullPointerException here.
		messageProcessorInternal = new MessageProcessorInternal(
				type.toString(), symbolLayer.getID(),
				symbolLayer.getAddGraphicsLayerRequestCallbackHandle(),
				dictionaryPath, symbolScaleFactor);
		
		// Kept so getSymbolDictionary can open the same dictionary later.
		this.dictionaryPath = dictionaryPath;
		this.dictionaryType = type;
		symbolLayer.setMessageProcessor(this);
	}
	
	/**
	 * Gets the SymbolDictionary associated with the current message processor.
	 */
	public SymbolDictionary getSymbolDictionary() {
		// Built on first call. If the ".dat" file is missing the error is printed and null is
		// returned, and the next call tries again.
		if(symbolDictionary == null) {
			try {
				symbolDictionary = new SymbolDictionary(dictionaryType, dictionaryPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return symbolDictionary;
	}

	/**
	 * Process a message by adding the drawing to the group layer.
	 */
	public boolean processMessage(Message message) {
		return messageProcessorInternal.processMessage(message);	
	}
	
	/**
	 * Create a message from a group layer graphic.
	 */
	public Message createMessageFrom(Graphic g) {
		return messageProcessorInternal.createMessageFromGraphic(g);
	}
	
	/**
	 * Create a message from an existing graphic id.
	 */
	public Message createMessageFrom(String id) {
		return messageProcessorInternal.createMessageFrom(id);
	}
	
	/**
	 * Returns the default messages spatial reference.
	 */
	public SpatialReference getDefaultMessageSpatialReference() {
		return messageProcessorInternal.getDefaultSpatialReference();
	}
	
	/**
	 * Sets the defaults messages spatial reference used when the message does not contain an explicit spatial reference.
	 */
	public void setDefaultMessageSpatialReference(SpatialReference spatialReference) {
		messageProcessorInternal.setDefaultSpatialReference(spatialReference);
	}
	
	/**
	 * The dictionary type the processor is using.
	 */
	public SymbolDictionary.DictionaryType getDictionaryType() {
		return dictionaryType;
	}
	
	/**
	 * Gets the message types supported by the AS API.
	 */
	public String[] getMessageTypesSupported() {
		return messageProcessorInternal.getMessageTypes();
	}
	
	/**
	 * Gets a Graphic from the message id.
	 * 
	 * @param messageId The message id.
	 * 
	 * @return The Graphic corresponding to the message id.
	 */
	public Graphic getGraphic(String messageId) {
		return messageProcessorInternal.getGraphic(messageId);
	}
}
