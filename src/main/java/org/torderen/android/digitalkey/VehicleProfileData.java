/*
 * Holds a vehicle's profile: its model, RkeFunction and RemoteFunction lists, and a card image
 * identifier. jsonToVehicleProfileData builds it by reading each top-level field and handing both
 * arrays to jsonToList with a per-element mapper. jsonToRkeFunction calls jsonToList again for its
 * nested "rkeActions" array, so the parse goes two levels deep. Missing fields fall back to
 * defaults instead of throwing, so a sparse JSON object still yields an instance. @Keep stops code
 * shrinking from removing or renaming the class.
 */
package org.torderen.android.digitalkey;

import androidx.annotation.Keep;
import com.oplus.cardigitalkey.torderen.data.RemoteFunction;
import com.oplus.cardigitalkey.torderen.data.RkeAction;
import com.oplus.cardigitalkey.torderen.data.RkeFunction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VehicleProfileData
 */
@Keep
public class VehicleProfileData {

  // 车型
  private final String mVehicleModel;
  // 车控功能
  private final List<RkeFunction> mRkeFunctions;
  // 远程功能
  private final List<RemoteFunction> mRemoteFunctions;
  // 功能卡片背景图
  private final String mCardImgResId;

  public VehicleProfileData(String vehicleModel, List<RkeFunction> rkeFunctions,
    List<RemoteFunction> remoteFunctions, String cardImgResId) {
    this.mVehicleModel = vehicleModel;
    this.mRkeFunctions = rkeFunctions;
    this.mRemoteFunctions = remoteFunctions;
    this.mCardImgResId = cardImgResId;
  }

  @FunctionalInterface
  public interface JsonMapper<T, R> {
    R apply(T t);
  }

  /**
   * Returns an empty list when the array is absent, so parsed profiles carry empty lists instead
   * of null. Otherwise it maps entries in index order; for example, a 3-element array gives a
   * 3-element list.
   */
  private static <T> List<T> jsonToList(JSONArray jsonArray, JsonMapper<JSONObject, T> mapper) {
    // Sizes the list to the array length up front, so it does not have to grow during the loop.
    List<T> list = new ArrayList<>(jsonArray == null ? 0 : jsonArray.length());
    if (jsonArray != null) {
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.optJSONObject(i);
        list.add(mapper.apply(jsonObject));
      }
    }
    return list;
  }

  private static RkeAction jsonToRkeAction(JSONObject object) {
    String name = object.optString("name", "");
    String description = object.optString("description", "");
    String actionId = object.optString("actionId", "");
    return new RkeAction(name, description, actionId);
  }

  private static RemoteFunction jsonToRemoteFunction(JSONObject object) {
    String name = object.optString("name", "");
    String description = object.optString("description", "");
    String functionName = object.optString("functionName", "");
    // A missing "controllable" counts as false.
    boolean controllable = object.optBoolean("controllable", false);
    return new RemoteFunction(name, description, functionName, controllable);
  }

  private static RkeFunction jsonToRkeFunction(JSONObject object) {
    String name = object.optString("name", "");
    String description = object.optString("description", "");
    String functionId = object.optString("functionId", "");

    // This is null when "rkeActions" is absent, and jsonToList turns that into an empty action
    // list.
    JSONArray actions = object.optJSONArray("rkeActions");
    return new RkeFunction(name, description, functionId, jsonToList(actions, o -> jsonToRkeAction(o)));
  }

  public static VehicleProfileData jsonToVehicleProfileData(JSONObject object) {
    // Unlike the other strings, this uses optString without an explicit default; in org.json that
    // also yields an empty string for a missing key.
    String vehicleModel = object.optString("vehicleModel");
    List<RkeFunction> rkeFunctions = jsonToList(object.optJSONArray("rkeFunctions")
      , o -> jsonToRkeFunction(o));

    List<RemoteFunction> remoteFunctions = jsonToList(object.optJSONArray("remoteFunctions")
      , o -> jsonToRemoteFunction(o));

    String cardImgResId = object.optString("cardImgResId", "");

    return new VehicleProfileData(vehicleModel, rkeFunctions, remoteFunctions, cardImgResId);
  }

  public String getCardImgResId() {
    return mCardImgResId;
  }

  public List<RemoteFunction> getRemoteFunctions() {
    return mRemoteFunctions;
  }

  public List<RkeFunction> getRkeFunctions() {
    return mRkeFunctions;
  }

  public String getVehicleModel() {
    return mVehicleModel;
  }

}
