/*
 * Runs scene requests (list, create, update, delete) against the cloud "scenes/v1" endpoint with
 * the stored account token. Each public request method captures the token, runs
 * CloudRequestManager.makeRequest on a new thread, and parses the JSON reply with Gson into a List
 * of SceneItem. It then posts a Message to a main-looper Handler, which calls the caller's
 * callback and, on success, each CloudSceneListener. Only the list request writes the raw reply to
 * the configuration store, and getCachedScenes parses that stored copy. SceneItem, Account, Device
 * and Color give the JSON shape for both request bodies and replies.
 */
package com.qualeno.core.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Handler.Message;
import com.qualeno.core.util.thread.Looper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudSceneService {
  /**
   * All four codes are handled the same way by mHandler; the distinct values only tag which
   * request produced the message.
   */
  private static final int GET_SCENES_RESPONSE_RECEIVED = 51768;
  private static final int CREATE_SCENE_RESPONSE_RECEIVED = 51769;
  private static final int DELETE_SCENE_RESPONSE_RECEIVED = 51770;
  private static final int MODIFY_SCENE_RESPONSE_RECEIVED = 51771;

  /**
   * Bound to the main looper, so callbacks and listeners run on the main thread instead of the
   * worker thread that made the request.
   */
  final Handler mHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
        case GET_SCENES_RESPONSE_RECEIVED:
        case CREATE_SCENE_RESPONSE_RECEIVED:
        case DELETE_SCENE_RESPONSE_RECEIVED:
        case MODIFY_SCENE_RESPONSE_RECEIVED:
          // The parse methods produce ArrayList instances (an explicit ArrayList, or Gson's
          // ArrayList type token), which is what this cast relies on.
          ArrayList<SceneItem> response = (ArrayList<SceneItem>)msg.obj;
          final CloudSceneRequestCallback callback = (CloudSceneRequestCallback)msg.extra0;
          final CloudError error = (CloudError)msg.extra1;
          onSceneResponseReceived(response, callback, error);
          break;
      }
    }
  };

  final CloudConfigurationStore mCloudConfigurationStore;
  final CloudRequestManager mRequestManager;

  public CloudSceneService(CloudConfigurationStore configurationStore, CloudRequestManager.InvalidAuthTokenListener listener) {
    mCloudConfigurationStore = configurationStore;
    // The request manager shares the same store and gets the listener for rejected tokens.
    mRequestManager = new CloudRequestManager(configurationStore, listener);
  }

  /**
   * Notified in insertion order after each request that ends with no error and a non-empty list.
   */
  private final ArrayList<CloudSceneListener> mListeners = new ArrayList<CloudSceneListener>();

  /**
   * With no stored credentials this, like the create, update and delete requests, returns at
   * once, and the callback is never invoked.
   */
  public void getScenes(final CloudSceneRequestCallback callback) {
    if (mCloudConfigurationStore.retrieveCredentials() == null)
      return;

    // The token is read on the calling thread and captured, so the worker thread never touches the
    // store to get it.
    final String token = mCloudConfigurationStore.retrieveCredentials().getToken();

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        mRequestManager.makeRequest("GET","scenes/v1", null, token, new CloudRequestManager.ResponseHandler() {
          @Override
          public Object onParse(String response) {
            Log.d("Scene Response: %s", response);
            // The raw body is stored before parsing, so getCachedScenes later reparses exactly
            // this text; no other request refreshes that copy.
            mCloudConfigurationStore.storeUserScenes(response);
            return parseScenes(response);
          }

          @Override
          public void onComplete(Object response, CloudError error) {
            // The callback and error ride in extra0 and extra1 so handleMessage can hand them on
            // unchanged.
            Message msg = Handler.obtainMessage();
            msg.what = GET_SCENES_RESPONSE_RECEIVED;
            msg.obj = response;
            msg.extra0 = callback;
            msg.extra1 = error;
            mHandler.sendMessage(msg);
          }
        });
      }
    });
    t.start();
  }

  public void createScene(Scene scene, final CloudSceneRequestCallback callback) {
    SceneItem item = new SceneItem(this, scene);
    // Gson skips the transient service fields, so the body holds only uuid, name, account and
    // devices.
    final String entity = new Gson().toJson(item);
    if (mCloudConfigurationStore.retrieveCredentials() == null)
      return;
    final String token = mCloudConfigurationStore.retrieveCredentials().getToken();

    Log.d("Entity: %s", entity);

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        mRequestManager.makeRequest("POST","scenes/v1", entity, token, new CloudRequestManager.ResponseHandler() {
          @Override
          public Object onParse(String response) {
            // Creation returns a single scene object, wrapped here in a one-element list so
            // callbacks get the same List type as other requests.
            return parseScene(response);
          }

          @Override
          public void onComplete(Object response, CloudError error) {
            Message msg = Handler.obtainMessage();
            msg.what = CREATE_SCENE_RESPONSE_RECEIVED;
            msg.obj = response;
            msg.extra0 = callback;
            msg.extra1 = error;
            mHandler.sendMessage(msg);
          }
        });
      }
    });
    t.start();
  }

  public void updateScene(Scene scene, final CloudSceneRequestCallback callback) {
    SceneItem item = new SceneItem(this, scene);
    final String entity = new Gson().toJson(item);
    if (mCloudConfigurationStore.retrieveCredentials() == null)
      return;
    final String token = mCloudConfigurationStore.retrieveCredentials().getToken();
    // The scene must already have an ID; a null ID makes toStringWithDashes throw before any
    // thread starts.
    final String path = String.format("scenes/v1/%s", scene.getID().toStringWithDashes());

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        mRequestManager.makeRequest("PATCH", path, entity, token, new CloudRequestManager.ResponseHandler() {
          @Override
          public Object onParse(String response) {
            // Update and delete replies are parsed as a JSON array, unlike creation.
            return parseScenes(response);
          }

          @Override
          public void onComplete(Object response, CloudError error) {
            Message msg = Handler.obtainMessage();
            msg.what = MODIFY_SCENE_RESPONSE_RECEIVED;
            msg.obj = response;
            msg.extra0 = callback;
            msg.extra1 = error;
            mHandler.sendMessage(msg);
          }
        });
      }
    });
    t.start();
  }

  public void deleteScene(Scene scene, final CloudSceneRequestCallback callback) {
    if (mCloudConfigurationStore.retrieveCredentials() == null)
      return;
    final String token = mCloudConfigurationStore.retrieveCredentials().getToken();
    final String path = String.format("scenes/v1/%s", scene.getID().toStringWithDashes());

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        mRequestManager.makeRequest("DELETE", path, null, token, new CloudRequestManager.ResponseHandler() {
          @Override
          public Object onParse(String response) {
            return parseScenes(response);
          }

          @Override
          public void onComplete(Object response, CloudError error) {
            Message msg = Handler.obtainMessage();
            msg.what = DELETE_SCENE_RESPONSE_RECEIVED;
            msg.obj = response;
            msg.extra0 = callback;
            msg.extra1 = error;
            mHandler.sendMessage(msg);
          }
        });
      }
    });
    t.start();
  }

  /**
   * Wraps the one parsed object, even a null one, so the result always has exactly one entry.
   */
  public List<SceneItem> parseScene(String data) {
    Gson gson = new Gson();
    SceneItem item = gson.fromJson(data, SceneItem.class);
    ArrayList<SceneItem> ret = new ArrayList<SceneItem>();
    ret.add(item);
    return ret;
  }

  public List<SceneItem> parseScenes(String data) {
    Gson gson = new Gson();
    // The anonymous TypeToken keeps the generic element type, so Gson builds SceneItem objects
    // rather than generic maps.
    Type collectionType = new TypeToken<ArrayList<SceneItem>>() {
    }.getType();
    // Gson returns null for null or empty input, so callers may get null instead of an empty list.
    return gson.fromJson(data, collectionType);
  }

  /**
   * Works without network or credentials; yields an empty list when there is no store or nothing
   * has been cached yet.
   */
  public List<SceneItem> getCachedScenes() {
    if (mCloudConfigurationStore == null)
      return Collections.emptyList();

    String data = mCloudConfigurationStore.retrieveUserScenes();
    if (data != null)
      return parseScenes(data);

    return Collections.emptyList();
  }

  /**
   * Built from a Scene for request bodies; objects Gson creates from replies skip this class's
   * constructor, so their service field stays null.
   */
  public static class SceneItem {
    // Owning service; transient so it is left out of the JSON
    final transient CloudSceneService service;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("name")
    private String name;

    @SerializedName("account")
    private Account account;

    @SerializedName("devices")
    private Device[] devices;

    public String getUuid() {
      return uuid;
    }

    public String getName() {
      return name;
    }

    public Account getAccount() {
      return account;
    }

    public Device[] getDevices() {
      return devices;
    }

    SceneItem(CloudSceneService service, Scene scene) {
      this.service = service;
      // A scene with no ID, as on creation, gets a null uuid, which Gson leaves out of the body by
      // default.
      uuid = scene.getID() == null ? null : scene.getID().toStringWithDashes();
      name = scene.getName();
      // The owner ID must be non-null, since Account calls toStringWithDashes on it directly.
      account = new Account(service, scene.getOwnerID());
      // Devices keep the order in which getSceneEntities iterates; a scene with no entities sends
      // an empty array.
      devices = new Device[scene.getSceneEntities().size()];
      int i = 0;
      for(Scene.SceneEntity entity : scene.getSceneEntities()) {
        devices[i++] = new Device(service, entity);
      }
    }
  }

  public static class Account {
    final transient CloudSceneService service;

    @SerializedName("uuid")
    private String uuid;

    public String getUuid() {
      return uuid;
    }

    Account(CloudSceneService service, LUID uuid) {
      this.service = service;
      this.uuid = uuid.toStringWithDashes();
    }
  }

  public static class Device {
    final transient CloudSceneService service;

    @SerializedName("serial_number")
    private String serialNumber;

    @SerializedName("power")
    private String power;

    @SerializedName("brightness")
    private Float brightness;

    @SerializedName("color")
    private Color color;

    public String getSerialNumber() {
      return serialNumber;
    }

    public String getPower() {
      return power;
    }

    public Float getBrightness() {
      return brightness;
    }

    public Color getColor() {
      return color;
    }

    Device(CloudSceneService service, Scene.SceneEntity entity) {
      this.service = service;
      this.serialNumber = entity.target.getSerialNumber();
      // Power is converted to the cloud's string form, and brightness is taken from the entity's
      // color rather than a separate field.
      this.power = entity.powerState.toCloudString();
      this.brightness = entity.color.getBrightness();
      this.color = new Color(service, entity.color);
    }
  }

  public static class Color {
    final transient CloudSceneService service;

    @SerializedName("hue")
    private Float hue;

    @SerializedName("saturation")
    private Float saturation;

    @SerializedName("kelvin")
    private Integer kelvin;

    public Float getHue() {
      return hue;
    }

    public Float getSaturation() {
      return saturation;
    }

    public Integer getKelvin() {
      return kelvin;
    }

    /**
     * Only hue, saturation and kelvin are copied; brightness sits on Device instead.
     */
    Color(CloudSceneService service, HSBKColor color) {
      this.service = service;
      hue = color.getHue();
      saturation = color.getSaturation();
      kelvin = color.getKelvin();
    }
  }

  /**
   * Receives the parsed list after each request that succeeds with at least one item.
   */
  public interface CloudSceneListener {
    public void onScenesReceived(List<SceneItem> deviceItems);
  }

  /**
   * Called once per request that has credentials, with the parsed list and a null error, or the
   * error from the request manager.
   */
  public interface CloudSceneRequestCallback {
    public void onCloudSceneRequestCompleted(List<SceneItem> sceneItems, CloudError error);
  }

  /**
   * The callback runs first and unconditionally, so it must be non-null; listeners then run only
   * on success with items. For example, a delete whose reply is an empty array reaches the
   * callback but no listener.
   */
  final void onSceneResponseReceived(ArrayList<SceneItem> response, CloudSceneRequestCallback callback, CloudError error) {
    callback.onCloudSceneRequestCompleted(response, error);

    if (error != null)
      return;

    if (response == null || response.size() <= 0)
      return;

    for(CloudSceneListener listener : mListeners)
      listener.onScenesReceived(response);
  }
}
