/*
 * Bridges a Unity game and Android native code through string messages sent with
 * UnityPlayer.UnitySendMessage. Unity calls execute with a nonce, a command name, an event and a
 * parameter. execute either runs a NativeCommand that addCommand registered earlier, hands a
 * "$callback" reply to a callback stored under that nonce, or, when the command is null, passes
 * the request to every listener in eventMap for that event. In the other direction, request
 * serializes data with Gson and stores any callback in _dicResponse under a fresh nonce, so the
 * later "$callback" can find it.
 */
package com.norritra.android;

import android.util.Log;

import com.google.gson.Gson;
import com.norritra.android.data.UnityRequest;
import com.norritra.android.data.UnityResponse;
import com.norritra.android.interfaces.NativeCommand;
import com.norritra.android.interfaces.UnityCallback;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

public class Application {
    /**
     * Shared serializer that request uses to turn its data argument into JSON.
     */
    public static Gson _json = new Gson();
    /**
     * Listeners grouped by event name, used by execute only when the command is null.
     */
    public static HashMap<String,List<NativeCommand.ExecuteListener>> eventMap = new HashMap<>();
    public static Boolean initialized = false;
    /**
     * Next candidate nonce, advanced by getNonce and wrapped back to 0 before reaching
     * Integer.MAX_VALUE.
     */
    public int _nonce = 0;
    /**
     * Commands keyed by the short class name that was passed to addCommand.
     */
    public HashMap<String, NativeCommand> _commandMap;
    /**
     * Callbacks still waiting for a reply, keyed by the nonce sent with their request.
     */
    public HashMap<Integer, UnityCallback> _dicResponse;
    /**
     * Separates the nonce from the payload, and the target/method header from the JSON body.
     */
    public static final String DELIMITER = "||";

    public static Boolean getInitialized() {
        return initialized;
    }

    public static void log(Object sender, String text){
        log("[" + sender.getClass().getSimpleName() + "] " + text, false);
    }

    public static void log(String log) {
        log(log, false);
    }

    /**
     * Every message goes to Unity unprefixed, because the prefix is added after sending; Android
     * logcat gets a copy only when isError is true.
     */
    public static void log(String log, Boolean isError){
      UnityPlayer.UnitySendMessage("FunObject", "NativeLog", log);
      log = "[FunAndroid] " + log;
      if (isError){
          Log.e("FunSdkAndroid", log);
      }
    }

    /**
     * The instance is built when the holder class is first initialized, which happens on the first
     * getInstance call.
     */
    public static class SingletonHolder {
      public static final Application INSTANCE = new Application();
    }

    public static Application getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static Gson getJson(){
      return _json;
    }

    private Application(){
        _commandMap = new HashMap<>();
        _dicResponse = new HashMap<>();
    }

    /**
     * Returns the current value and then moves _nonce past any value still pending; e.g. with
     * _nonce 5 and 6 pending, it returns 5 and leaves _nonce at 7.
     */
    private int getNonce() {
        int nonce = _nonce++;
        if (_nonce == Integer.MAX_VALUE) _nonce = 0;

        // skip nonces still waiting for a response
        while (_dicResponse.containsKey(_nonce)){
            _nonce++;
            if (_nonce == Integer.MAX_VALUE) _nonce = 0;
        }
        return nonce;
    }

    public void initialize(){
        log("[Android Initialized: v0.0.1]");
        initialized = true;
    }

    /**
     * Reply format is "nonce||response", and a null response is sent as empty text, e.g. "3||".
     */
    public void respond(int nonce, String response){
        log("response - " + response);
        UnityPlayer.UnitySendMessage("FunObject", "Callback",
                Integer.toString(nonce) + DELIMITER + (response == null ? "" : response));
    }

    /**
     * The command is checked before the event, so "$callback" is handled only when the command is
     * registered.
     */
    public void execute(int nonce, String command, String event, String param){
        UnityRequest unityRequest = UnityRequest.get(nonce, event, param);

        if (_commandMap.containsKey(command)){
            log("request - Command: " + command + ", Method: " + event + ", Param: " + param);
            if (event.equals("$callback")){
                UnityResponse res = new UnityResponse();
                res.nonce = nonce;
                res.param = param;
                if (_dicResponse.containsKey(nonce)) {
                    _dicResponse.get(nonce).onResponse(res);
                    // Removing the entry means only the first reply for a nonce reaches its
                    // callback.
                    _dicResponse.remove(nonce);
                }
            }else {
                _commandMap.get(command).execute(unityRequest);
            }
        }else if (command == null){
            if (eventMap.containsKey(event)){
                log("event - Type: " + event + ", Param: " + param);
                List<NativeCommand.ExecuteListener> list = eventMap.get(event);
                for (NativeCommand.ExecuteListener listener : list) {
                    listener.execute(unityRequest);
                }
            }
        }else {
            // A null command with no listeners is ignored without a log, while an unknown non-null
            // command is logged as an error.
            log("Command not found - " + command, true);
        }

    }

    public void request(String targetObject, String method, Object data, UnityCallback unityCallback){
        // E.g. target "Shop", method "buy", data {id:1} and nonce 0 produce
        // "0||Shop//buy||{"id":1}".
        String request = targetObject + "//" + method + DELIMITER
                + ((data == null) ? "" : getJson().toJson(data));
        // -1 stays when there is no callback, because getNonce never hands out a negative value.
        int nonce = -1;

        if (unityCallback != null) {
            nonce = getNonce();
            _dicResponse.put(nonce, unityCallback);
        }

        UnityPlayer.UnitySendMessage("FunObject", "OnRequest",
                Integer.toString(nonce) + DELIMITER + request);
    }

    /**
     * commandName must be a class in com.norritra.android.commands that has a public no-argument
     * constructor. If loading fails, the error is only logged and nothing is registered.
     */
    public void addCommand(String commandName){
        try {
            Class c = Class.forName("com.norritra.android.commands." + commandName);
            NativeCommand command = (NativeCommand) c.newInstance();
            // Registering the same name again replaces the earlier instance.
            _commandMap.put(commandName,command);
            log("addCommand - com.norritra.android.commands." + commandName);
        } catch (ClassNotFoundException e) {
            log(e.toString(), true);
        } catch (IllegalAccessException e) {
            log(e.toString(), true);
        } catch (InstantiationException e) {
            log(e.toString(), true);
        }
    }

}
