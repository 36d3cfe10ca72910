/*
 * Talks to the devices/v2 cloud endpoints to fetch device tokens, mark devices registered and
 * delete them, passing the caller's access token on each CloudRequestManager call. LUIDs are
 * reduced to their serial-number strings and wrapped in small JSON bodies with Gson. The outcome
 * is handed back through one of two callback interfaces. The token fetch parses the response into
 * a list of CloudDeviceDetails, while registration and deletion parse nothing and pass on the
 * CloudError.
 */
package com.qualeno.core.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudDeviceRegistrationService implements ICloudDeviceRegistrationService
{
    /**
     * One element of the token-request body; a list of these serializes to an array of objects,
     * each holding a serial_number key.
     */
    public class SerialNumber
    {
        @SerializedName("serial_number")
        public String mSerialNumber;
    }

    /**
     * Registration body: one serial_numbers key holding a plain array of strings.
     */
    private class TokenSet
    {
        @SerializedName("serial_numbers")
        public List<String> mSerialNumbers;
    }

    private final CloudRequestManager requestManager;


    public CloudDeviceRegistrationService(final CloudRequestManager requestManager)
    {
        this.requestManager = requestManager;
    }


    /**
     * Keeps input order, one entry per LUID; a null list throws when the loop starts.
     */
    public List<SerialNumber> getSerialNumbers(List<LUID> serialNumbers)
    {
        final List<SerialNumber> result = new ArrayList<>();

        for (final LUID serialNumber : serialNumbers)
        {
            final String serialNumberString = serialNumber.getSerialNumber();

            final SerialNumber sn = new SerialNumber();
            sn.mSerialNumber = serialNumberString;
            result.add(sn);
        }

        return result;
    }

    public List<SerialNumber> getSerialNumbers(String serialNumber)
    {
        final List<SerialNumber> result = new ArrayList<>();

        final SerialNumber serialNumberEntry = new SerialNumber();
        serialNumberEntry.mSerialNumber = serialNumber;

        result.add(serialNumberEntry);

        return result;
    }


    /**
     * Two overloads: the token fetch calls the list form, and registration calls the single-object
     * form.
     */
    public interface DeviceCloudDetailsResponseHandler
    {
        void onComplete(CloudDeviceDetails deviceDetails, CloudError error);
        void onComplete(List<CloudDeviceDetails> deviceDetailsList, CloudError error);
    }

    @Override
    public void getDeviceTokensWithLUIDs(List<LUID> serialNumbers, String accessToken, final DeviceCloudDetailsResponseHandler handler)
    {
        final List<SerialNumber> serials = getSerialNumbers(serialNumbers);

        getDeviceTokens(serials, accessToken, handler);
    }

    public void getDeviceTokens(final List<SerialNumber> serialNumbers, String accessToken, final DeviceCloudDetailsResponseHandler handler)
    {
        // Example: serials A and B give [{"serial_number":"A"},{"serial_number":"B"}] as the POST
        // body.
        String serialNumbersString = new Gson().toJson(serialNumbers);
        Log.d("Entity: %s", serialNumbersString);
        requestManager.makeRequest("POST", "devices/v2", serialNumbersString, accessToken, new CloudRequestManager.ResponseHandler() {
            @Override
            public Object onParse(final String response)
            {
                Log.d("Response length: %d", response == null ? 0 : response.length());
                return deviceCloudTokenFromJSONObject(response);
            }

            @Override
            public void onComplete(Object object, CloudError error)
            {
                // The cast picks the list overload of onComplete at compile time; the object is
                // whatever onParse returned.
                handler.onComplete((List<CloudDeviceDetails>)object, error);
            }
        });
    }

    @Override
    public void setDevicesRegistered(List<String> serialNumbers, String accessToken, final DeviceCloudDetailsResponseHandler handler)
    {
        TokenSet set = new TokenSet();
        set.mSerialNumbers = serialNumbers;

        String setString = new Gson().toJson(set);

        requestManager.makeRequest("PUT", "devices/v2/register", setString, accessToken, new CloudRequestManager.ResponseHandler()
        {
            @Override
            public Object onParse(final String response)
            {
                // Returning null means nothing is built from the response body.
                return null;
            }

            @Override
            public void onComplete(Object object, CloudError error) {
                // Casting to CloudDeviceDetails selects the single-object overload; the value
                // passed is what onParse produced.
                handler.onComplete((CloudDeviceDetails)object, error);
            }
        });
    }


    public interface DeviceDeletedResponseHandler {
        void onComplete(CloudError error);
    }


    @Override
    public void deleteRegisteredDevice(LUID deviceLuid, String accessToken, final DeviceDeletedResponseHandler handler)
    {
        Set<LUID> deviceLuidList = Collections.singleton(deviceLuid);

        deleteRegisteredDevices(deviceLuidList, accessToken, handler);
    }

    public void deleteRegisteredDevices(Collection<LUID> luids, String accessToken, final DeviceDeletedResponseHandler handler)
    {
        String serialNumbersBody = null;

        // A null or empty collection leaves the body null, so makeRequest gets no serial numbers;
        // two LUIDs with serials A and B give {"serial_numbers":["A","B"]}.
        if ((luids != null) && (luids.size() > 0))
        {
            List<String> serialNumbers = new ArrayList<>(luids.size());
            for (final LUID luid : luids)
            {
                final String serialNumber = luid.getSerialNumber();
                serialNumbers.add(serialNumber);
            }

            Map<String, List<String>> container = new HashMap<>(1);
            container.put("serial_numbers", serialNumbers);

            serialNumbersBody = new Gson().toJson(container);
        }

        requestManager.makeRequest("DELETE", "devices/v2", serialNumbersBody, accessToken, new CloudRequestManager.ResponseHandler() {
            @Override
            public void onComplete(Object object, CloudError error) {
                handler.onComplete(error);
            }
        });
    }

    private List<CloudDeviceDetails> deviceCloudTokenFromJSONObject(String deviceCloudTokenString)
    {
        // The anonymous TypeToken keeps the generic element type, so Gson builds
        // CloudDeviceDetails objects rather than maps; a null input string yields null.
        final Type listType = new TypeToken<ArrayList<CloudDeviceDetails>>(){}.getType();
        final List<CloudDeviceDetails> result = new Gson().fromJson(deviceCloudTokenString, listType);
        return result;
    }

}
