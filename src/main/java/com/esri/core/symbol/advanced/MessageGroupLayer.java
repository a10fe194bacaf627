package com.esri.core.symbol.advanced;

import com.esri.android.map.GroupLayer;

/**
 * The group layer that a {@link MessageProcessor} draws the symbols of its messages on, in the
 * graphics layers that the processor asks it to add. A layer is bound to one processor.
 */
public class MessageGroupLayer extends GroupLayer {

	private MessageProcessor messageProcessor;

	/**
	 * The processor bound to this layer, or null before one is made with it.
	 */
	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}

	void setMessageProcessor(MessageProcessor messageProcessor) {
		this.messageProcessor = messageProcessor;
	}
}
