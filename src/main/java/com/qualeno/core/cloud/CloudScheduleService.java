/*
 * Sends schedule requests to the cloud through CloudRequestManager and turns the JSON responses
 * into lists of ScheduleItem. Each public request method reads the stored token, starts a new
 * thread that calls makeRequest, and parses the body with Gson in onParse. In onComplete, the
 * parsed result, the caller's callback and any CloudError are packed into a message for mHandler.
 * The handler runs on the main looper, calls the callback, and then notifies every listener in
 * mListeners, but only after a successful, non-empty result. getSchedules also stores the raw
 * response body, which getCachedSchedules later parses again without a network call.
 */
package com.qualeno.core.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CloudScheduleService {
    /**
     * The handler treats these four codes identically, so the code only labels which kind of
     * request produced the message.
     */
    private static final int CREATE_SCHEDULE_RESPONSE_RECEIVED = 52769;
    private static final int DELETE_SCHEDULE_RESPONSE_RECEIVED = 52770;
    private static final int GET_SCHEDULES_RESPONSE_RECEIVED = 52768;
    private static final int MODIFY_SCHEDULE_RESPONSE_RECEIVED = 52771;
    /**
     * Listeners are iterated on the main-looper thread inside onScheduleResponseReceived, after
     * the per-request callback.
     */
    private final ArrayList<CloudScheduleListener> mListeners = new ArrayList();
    /**
     * Requests finish on worker threads, so results are posted here to run the callback and
     * listeners on the main looper's thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Handler.Message msg) {
            int i = msg.what;
            if (i == CloudScheduleService.GET_SCHEDULES_RESPONSE_RECEIVED || i == CloudScheduleService.CREATE_SCHEDULE_RESPONSE_RECEIVED || i == CloudScheduleService.DELETE_SCHEDULE_RESPONSE_RECEIVED || i == CloudScheduleService.MODIFY_SCHEDULE_RESPONSE_RECEIVED) {
                // The parsed collection is copied into a new ArrayList, so the callback gets a
                // list separate from the parser's. A null obj becomes an immutable empty list.
                List<ScheduleItem> schedules = msg.obj != null ? new ArrayList<>((Collection) msg.obj) : Collections.emptyList();
                // extra0 and extra1 carry the callback and the error, exactly as each request's
                // onComplete sets them.
                CloudScheduleService.this.onScheduleResponseReceived(schedules, (CloudScheduleRequestCallback) msg.extra0, (CloudError) msg.extra1);
            }
        }
    };
    /**
     * Supplies the cloud configuration (stored credentials and the cached schedule body) and
     * performs the HTTP requests.
     */
    private final CloudRequestManager mRequestManager;

    /**
     * Called on the main-looper thread with the parsed schedules, never null, and the error, null
     * when the request succeeded.
     */
    public interface CloudScheduleRequestCallback {
        void onCloudScheduleRequestCompleted(List<ScheduleItem> list, CloudError cloudError);
    }

    public interface CloudScheduleListener {
        void onSchedulesReceived(List<ScheduleItem> list);
    }

    public CloudScheduleService(CloudRequestManager requestManager) {
        this.mRequestManager = requestManager;
    }

    /**
     * Fetches every schedule from "schedules/v2". When no credentials are stored the method
     * returns without starting a thread, so the callback is never called.
     */
    public void getSchedules(final CloudScheduleRequestCallback responseHandler) {
        if (this.mRequestManager.getCloudConfiguration().retrieveCredentials() != null) {
            final String authKey = this.mRequestManager.getCloudConfiguration().retrieveCredentials().getToken();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CloudScheduleService.this.mRequestManager.makeRequest("GET", "schedules/v2", null, authKey, new CloudRequestManager.ResponseHandler() {
                        @Override
                        public void onComplete(Object obj, CloudError cloudError) {
                            Handler.Message message = Handler.obtainMessage();
                            message.what = CloudScheduleService.GET_SCHEDULES_RESPONSE_RECEIVED;
                            message.obj = obj;
                            message.extra0 = responseHandler;
                            message.extra1 = cloudError;
                            CloudScheduleService.this.mHandler.sendMessage(message);
                        }

                        @Override
                        public Object onParse(String body) {
                            // The raw body is stored before parsing. A body that fails to parse
                            // therefore still replaces the cache, and getCachedSchedules then
                            // yields an empty list.
                            CloudScheduleService.this.mRequestManager.getCloudConfiguration().storeUserSchedules(body);
                            return CloudScheduleService.this.parseSchedules(body);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Serializes the whole list as one ScheduleItems object and POSTs it to the bulk endpoint. The
     * JSON is built before the credential check, and with no credentials nothing is sent and the
     * callback never fires.
     */
    public void createBulkSchedules(List<Schedule> items, final CloudScheduleRequestCallback responseHandler) {
        ScheduleItems scheduleItems = new ScheduleItems(items);
        Gson gson = new Gson();
        final String entity = gson.toJson(scheduleItems);
        TokenCredentials tokenCredentials = this.mRequestManager.getCloudConfiguration().retrieveCredentials();
        if (tokenCredentials != null) {
            final String authKey = tokenCredentials.getToken();
            // Writes the full request body to the debug log.
            Log.d("Entity: %s", entity);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The response is read as a single ScheduleItem by parseSchedule and reported
                    // under the create message code.
                    CloudScheduleService.this.mRequestManager.makeRequest("POST", "schedules/v1/bulk", entity, authKey, new CloudRequestManager.ResponseHandler() {
                        @Override
                        public void onComplete(Object obj, CloudError cloudError) {
                            Handler.Message message = Handler.obtainMessage();
                            message.what = CloudScheduleService.CREATE_SCHEDULE_RESPONSE_RECEIVED;
                            message.obj = obj;
                            message.extra0 = responseHandler;
                            message.extra1 = cloudError;
                            CloudScheduleService.this.mHandler.sendMessage(message);
                        }

                        @Override
                        public Object onParse(String body) {
                            return CloudScheduleService.this.parseSchedule(body);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Creates one schedule with a POST to "schedules/v1". With no stored credentials the method
     * returns silently and the callback is not called.
     */
    public void createSchedule(Schedule schedule, final CloudScheduleRequestCallback responseHandler) {
        ScheduleItem scheduleItem = new ScheduleItem(schedule);
        Gson gson = new Gson();
        final String entity = gson.toJson(scheduleItem);
        TokenCredentials tokenCredentials = this.mRequestManager.getCloudConfiguration().retrieveCredentials();
        if (tokenCredentials != null) {
            final String authKey = tokenCredentials.getToken();
            Log.d("Entity: %s", entity);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CloudScheduleService.this.mRequestManager.makeRequest("POST", "schedules/v1", entity, authKey, new CloudRequestManager.ResponseHandler() {
                        @Override
                        public void onComplete(Object obj, CloudError cloudError) {
                            Handler.Message message = Handler.obtainMessage();
                            message.what = CloudScheduleService.CREATE_SCHEDULE_RESPONSE_RECEIVED;
                            message.obj = obj;
                            message.extra0 = responseHandler;
                            message.extra1 = cloudError;
                            CloudScheduleService.this.mHandler.sendMessage(message);
                        }

                        @Override
                        public Object onParse(String body) {
                            return CloudScheduleService.this.parseSchedule(body);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Sends a PATCH to "schedules/v1/" followed by the schedule id in dashed form. Stored
     * credentials are required: getToken is called directly on retrieveCredentials() on the
     * caller's thread, with no null check.
     */
    public void updateSchedule(Schedule schedule, final CloudScheduleRequestCallback responseHandler) {
        ScheduleItem item = new ScheduleItem(schedule);
        Gson gson = new Gson();
        final String entity = gson.toJson(item);
        final String authKey = this.mRequestManager.getCloudConfiguration().retrieveCredentials().getToken();
        final String path = String.format("schedules/v1/%s", schedule.getId().toStringWithDashes());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudScheduleService.this.mRequestManager.makeRequest("PATCH", path, entity, authKey, new CloudRequestManager.ResponseHandler() {
                    @Override
                    public void onComplete(Object obj, CloudError cloudError) {
                        Handler.Message message = Handler.obtainMessage();
                        message.what = CloudScheduleService.MODIFY_SCHEDULE_RESPONSE_RECEIVED;
                        message.obj = obj;
                        message.extra0 = responseHandler;
                        message.extra1 = cloudError;
                        CloudScheduleService.this.mHandler.sendMessage(message);
                    }

                    @Override
                    public Object onParse(String body) {
                        // An update response is parsed as a JSON array of schedules, unlike
                        // create, which expects one object.
                        return CloudScheduleService.this.parseSchedules(body);
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes one schedule by id with a bodiless DELETE. Like updateSchedule, it needs stored
     * credentials, and both the token and the schedule id are read before the thread starts.
     */
    public void deleteSchedule(Schedule schedule, final CloudScheduleRequestCallback responseHandler) {
        final String authKey = this.mRequestManager.getCloudConfiguration().retrieveCredentials().getToken();
        final String path = String.format("schedules/v1/%s", schedule.getId().toStringWithDashes());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudScheduleService.this.mRequestManager.makeRequest("DELETE", path, null, authKey, new CloudRequestManager.ResponseHandler() {
                    @Override
                    public void onComplete(Object obj, CloudError cloudError) {
                        Handler.Message message = Handler.obtainMessage();
                        message.what = CloudScheduleService.DELETE_SCHEDULE_RESPONSE_RECEIVED;
                        message.obj = obj;
                        message.extra0 = responseHandler;
                        message.extra1 = cloudError;
                        CloudScheduleService.this.mHandler.sendMessage(message);
                    }

                    @Override
                    public Object onParse(String body) {
                        return CloudScheduleService.this.parseSchedules(body);
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes every schedule that matches the given tags and selectors, using a DELETE with a JSON
     * body. The result is reported under the same code as a single delete.
     */
    public void deleteTaggedSchedules(List<String> tags, List<String> selectors, final CloudScheduleRequestCallback responseHandler) {
        Gson gson = new Gson();
        // Built by concatenation, so tags ["a"] and selectors ["id:1"] give
        // {"tags":["a"],"selectors":["id:1"]}. A null list serializes as null in place of an
        // array.
        final String entity = "{\"tags\":" + gson.toJson(tags) + ",\"selectors\":" + gson.toJson(selectors) + "}";
        final String authKey = this.mRequestManager.getCloudConfiguration().retrieveCredentials().getToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudScheduleService.this.mRequestManager.makeRequest("DELETE", "schedule_tags/v1/matching", entity, authKey, new CloudRequestManager.ResponseHandler() {
                    @Override
                    public void onComplete(Object obj, CloudError cloudError) {
                        Handler.Message message = Handler.obtainMessage();
                        message.what = CloudScheduleService.DELETE_SCHEDULE_RESPONSE_RECEIVED;
                        message.obj = obj;
                        message.extra0 = responseHandler;
                        message.extra1 = cloudError;
                        CloudScheduleService.this.mHandler.sendMessage(message);
                    }

                    @Override
                    public Object onParse(String body) {
                        return CloudScheduleService.this.parseSchedules(body);
                    }
                });
            }
        }).start();
    }

    /**
     * Wraps one parsed object in a one-element list, or returns an immutable empty list on
     * malformed JSON. Gson returns null for an empty body, so the list then holds a single null
     * element.
     */
    private List<ScheduleItem> parseSchedule(String body) {
        List<ScheduleItem> returnedSchedules;
        try {
            returnedSchedules = new ArrayList<>();
            ScheduleItem schedule = new Gson().fromJson(body, ScheduleItem.class);
            returnedSchedules.add(schedule);
        } catch (JsonSyntaxException je) {
            returnedSchedules = Collections.emptyList();
        }
        return returnedSchedules;
    }

    private List<ScheduleItem> parseSchedules(String body) {
        // A TypeToken is needed because Gson cannot see the generic element type of ArrayList at
        // run time.
        Type listType = new TypeToken<ArrayList<ScheduleItem>>() {
        }.getType();
        List<ScheduleItem> returnedSchedules;
        try {
            // An empty body makes Gson return null here. The handler later turns that null into an
            // empty list.
            returnedSchedules = (List) new Gson().fromJson(body, listType);
        } catch (JsonSyntaxException e) {
            returnedSchedules = Collections.emptyList();
        } catch (JsonParseException e2) {
            returnedSchedules = Collections.emptyList();
        }
        return returnedSchedules;
    }

    /**
     * Parses the body saved by the last getSchedules call synchronously on the caller's thread. It
     * returns an empty list when nothing is stored, and it neither calls a callback nor notifies
     * listeners.
     */
    public List<ScheduleItem> getCachedSchedules() {
        String storedScheduleItems = this.mRequestManager.getCloudConfiguration().retrieveUserSchedules();
        return storedScheduleItems != null ? parseSchedules(storedScheduleItems) : Collections.emptyList();
    }

    /**
     * The callback must be non-null, because it is always invoked first. Listeners hear only about
     * successful, non-empty results, so a request that returns [] reaches the callback alone.
     */
    private void onScheduleResponseReceived(List<ScheduleItem> returnedSchedules, CloudScheduleRequestCallback callback, CloudError cloudError) {
        callback.onCloudScheduleRequestCompleted(returnedSchedules, cloudError);
        if (cloudError == null && returnedSchedules != null && returnedSchedules.size() > 0) {
            for (CloudScheduleListener listener : this.mListeners) {
                listener.onSchedulesReceived(returnedSchedules);
            }
        }
    }
}
