/*
 * Base class for native handlers that Unity requests invoke by reflection. execute queues each
 * UnityRequest under its method name and runs only the head of each queue. handleRequest finds and
 * caches a public subclass method taking the request, then invokes it on the UI thread of
 * UnityPlayer.currentActivity. A request ends when removeRequest polls it, directly or through
 * respond, which starts the next queued request of that method. Events go out on
 * Application.respond with nonce -1, and call sends requests toward Unity through
 * Application.request.
 */
package com.norritra.android.interfaces;

import android.util.Log;

import com.norritra.android.Application;
import com.norritra.android.data.UnityRequest;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class NativeCommand {
	public String TAG = "NativeCommand";
	/**
	 * FIFO of pending requests per method name; the head is the request running or awaiting its
	 * respond.
	 */
	public Map<String, Queue<UnityRequest>> _requestMap;
	/**
	 * Cache keyed by method name only, so overloads are not told apart.
	 */
	public Map<String, Method> _methodMap;
	public Object _instance;
	public interface ExecuteListener{
		void execute(UnityRequest param);
	}
	
	public NativeCommand() {
		_requestMap = new HashMap<String, Queue<UnityRequest>>();
		_methodMap = new HashMap<String, Method>();
		_instance = this;
	}
	
	/*
	 * 이벤트 리스너
	 * */
	public void addEventListener(String eventName, ExecuteListener listener) {
		// Listeners live in the shared static Application.eventMap, not in this instance; adding
		// the same listener twice stores it twice.
		if (Application.eventMap.containsKey(eventName)) {
			List<ExecuteListener> listeners = Application.eventMap.get(eventName);
			listeners.add(listener);
		} else {
			List<ExecuteListener> listeners = new ArrayList<ExecuteListener>();
			listeners.add(listener);
			Application.eventMap.put(eventName, listeners);
		}
	}
	
	public void removeUnityEventListener(String eventName, ExecuteListener listener) {
		if (Application.eventMap.containsKey(eventName)) {
			List<ExecuteListener> listeners = Application.eventMap.get(eventName);
			if (listeners.contains(listener))
				listeners.remove(listener);
			
			// An event name with no listeners left is removed from the map.
			if (listeners.size() == 0)
				Application.eventMap.remove(eventName);		
		}
	}

	public void dispatchEvent(String eventName) {
		dispatchEvent(eventName, null);
	}
	
	public void dispatchEvent(String eventName, Object obj) {
		String data = obj == null ? "" : Application.getJson().toJson(obj);
		final Application app = Application.getInstance();
		// Events reuse the response channel with nonce -1 and a payload of name, "||", then JSON;
		// for example dispatchEvent("x") sends "x||".
		app.respond(-1, eventName + "||" + data);
	}
	
	public void call(String method) {
		call(method, null);
	}
	
	public void call(String method, Object obj) {
		call(method, obj, null);
	}
	
	public void call(String method, Object obj, UnityCallback callback) {
		Application app = Application.getInstance();
		// The subclass's simple name is passed as the first argument to Application.request.
		app.request(getClass().getSimpleName(), method, obj, callback);
	}

	/*
	 * Java에서 호출하는 메소드들 respond 
	 * param : request의 method
	 * */
	public UnityRequest getRequest(String method) {
		if (_requestMap.containsKey(method))
			return _requestMap.get(method).peek();
		
		return null;
	}
	
	public void removeRequest(UnityRequest param) {
		String method = param.method;
		if (_requestMap.containsKey(method)) {
			Queue<UnityRequest> reqList = _requestMap.get(method);
			if (reqList != null && !reqList.isEmpty()){
				// Polls the head rather than removing param itself, so a request should be
				// answered only while it is at the head, as respond(method) does.
				reqList.poll();
				if (!reqList.isEmpty()) {
					UnityRequest nextReq = reqList.peek();
					handleRequest(nextReq);
				}
			}
		}
	}
	
	public void respond(String method) {
		respond(method, null);
	}
	
	public void respond(String method, Object obj) {
		UnityRequest param = getRequest(method);
		if (param != null)
			param.respond(obj);
	}

	/*
	 *	UnityRequest의 method를 실행.
	 * */
	public void execute(UnityRequest param) {
		
		String method = param.method;
		Queue<UnityRequest> reqList;
		
		if (_requestMap.containsKey(method))
			reqList = _requestMap.get(method);
		else {
			reqList = new LinkedList<UnityRequest>();
			_requestMap.put(method, reqList);
		}
		
		// Links the request to this command so its respond can dequeue it.
		param.setCommand(this);
		reqList.offer(param);
		// While an earlier request of the method is pending, this one waits for removeRequest.
		if (reqList.size() == 1)
			handleRequest(param);
	}
	
	private void handleRequest(UnityRequest param) {		

		try {

			final String methodName = param.method;
			final UnityRequest unityRequest = param;

			if (!_methodMap.containsKey(methodName)) {
				// Looks for a public method named after the request's method with one parameter of
				// exactly the request's class; if none exists it is only logged, and the request
				// stays at the head of its queue, holding back later requests of that method.
				Method method = getClass().getMethod(methodName, unityRequest.getClass());
				_methodMap.put(methodName, method);
			}		
			
			// The handler runs later on the UI thread, so handleRequest returns before it does.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
	
						Method method = _methodMap.get(methodName);
	
						method.invoke(_instance, unityRequest);
	
						/*
						 * -1일때만 자동으로 요청을 제거하고, 그 외에는 수동으로 respond한다.
						 * */
						if (unityRequest.nonce == -1)
							removeRequest(unityRequest);
	
					} catch (IllegalAccessException e) {
						Application.log(e.getMessage(), true);
					} catch (InvocationTargetException e) {
						// Method.invoke wraps the handler's exception, so the wrapper's own
						// message is null and the fallback text names the method.
						Log.e("NativeCommnad", "error : " + e.getCause().getMessage());	
						e.getCause().printStackTrace();
						String message = e.getMessage();
						if (message == null)
							message = methodName
									+" - NativeCommand.handleRequest : InvocationTargetException";
						Application.log(message, true);
						// After a handler exception, nonce -1 requests are still dequeued; others
						// stay queued until something responds.
						if (unityRequest.nonce == -1)
							removeRequest(unityRequest);
					}
				}
			});

		} catch (NoSuchMethodException e) {
			Application.log("Not found method", true);
		}
	}
}
