/*
 * Singleton that holds byte arrays under string keys for a one-time handoff: putBytes stores an
 * array, and getBytes removes it while returning it.
 */
package com.norritra.android;

import java.util.HashMap;
import java.util.Map;

public class NativeObjectStore {
  public String TAG = NativeObjectStore.class.getName();
  public Map<String, byte[]> bytesDic = new HashMap<>();

  public static class SingletonHolder {
    public static final NativeObjectStore INSTANCE = new NativeObjectStore();
  }

  public static NativeObjectStore getInstance(){
    return SingletonHolder.INSTANCE;
  }

  private NativeObjectStore(){

  }

  public byte[] getBytes(String key){
    // Because of the removal, each stored array can be read once; a missing key gives an empty
    // array, never null.
    byte[] rst = bytesDic.remove(key);

    if (rst == null) rst = new byte[0];
    return rst;
  }

  public void putBytes(String key, byte[] bytes){
    bytesDic.put(key, bytes);
  }
}
