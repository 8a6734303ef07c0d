/*
 * Holds one call from Unity to a native method, with a nonce that Application.respond uses to
 * match the answer. respond dequeues the request from its NativeCommand, which starts the next
 * waiting request of the same method, then sends the object as JSON, or an empty string for null.
 */
package com.norritra.android.data;

import com.norritra.android.Application;
import com.norritra.android.interfaces.NativeCommand;

public class UnityRequest extends UnityResponse {
	public String method;
	public NativeCommand _command;
	
	public UnityRequest(int nonce, String method, String param) {
		this.nonce = nonce;
		this.method = method;
		this.param = (param == null || param.isEmpty()) ? null : param;
	}

	public static UnityRequest get(int nonce, String method, String param) {
		return new UnityRequest(nonce, method, param);
	}

	
	public void respond() {
		respond(null);
	}
	
	public void respond(Object obj) {
		// setCommand must have run first; NativeCommand.execute does this before queuing.
		_command.removeRequest(this);
		String json = obj == null ? "" : Application.getJson().toJson(obj);
		final Application app = Application.getInstance();
		app.respond(nonce, json);
	}

	public void setCommand(NativeCommand command) {
		_command = command;
		
	}

}
