/*
 * Sends a submitted form to an external URL taken from the form action and stores the raw reply as
 * the result. When the action's parameter format is "JSON", sendToServer puts every value into one
 * "data" parameter holding a JSON array. Otherwise it adds one entry per form input under the
 * input's configured parameter name, plus extra entries for location and code inputs. The map goes
 * to the requestor's executeExternalServerRequest with the action's method type. Success means
 * only that a non-null reply came back, and run does nothing when offline.
 */
package com.solrafen.norranex.submit.tasks;

import android.location.Address;
import android.util.Log;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

class SendToServerTask extends FormSubmitTask {

    public static final String TAG = SendToServerTask.class.getSimpleName();
    /**
     * Resolves each value's control id to its configured control when building named parameters.
     */
    private Config config;

    public SendToServerTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
    }

    @Override
    public void run() {
        FormAction action = getAction();
        if (Utils.isConnected()) {
            ActionResult result = sendToServer(action, getFormValue());
            setSuccessfullyFinished(result.isSuccess());
            setActionResult(result);
        }
    }

    private ActionResult sendToServer(FormAction action, SFormValue formValue) {
        ActionResult actionResult = new ActionResult();
        // Every result from this task is tagged "serverRequest" and carries the action's response
        // type, whether or not the request succeeds.
        actionResult.setActionType("serverRequest");
        String url = action.getUrl();
        String responseType = action.getResponseType();
        String format = action.getParametersFormat();
        Map<String, String> params = new HashMap<>();
        // Format matching is case-sensitive; any other value, including null, takes the
        // named-parameter branch.
        if ("JSON".equals(format)) {
            Collection<SValue> values = formValue.getValues();
            JSONArray array = new JSONArray();
            for (SValue v : values) {
                try {
                    // A value whose toJson throws is logged and left out of the array, and the
                    // request still goes out with the remaining values.
                    array.put(v.toJson());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // All values travel under the single key "data" as the array's text; for example, two
            // values give one parameter shaped like [{...},{...}].
            params.put("data", array.toString());
        } else {
            Collection<SValue> values = formValue.getValues();
            for (SValue v : values) {
                try {
                    Control control = config.getControlById(v.getControlId());
                    // Values whose control is missing or is not a FormInput add no parameter.
                    if (control instanceof FormInput) {
                        if (control instanceof LocationInput) {
                            if (v instanceof SLocationValue) {
                                SLocationValue loc = (SLocationValue) v;
                                LocationInput locInput = (LocationInput) control;
                                // Each location part is sent only under a non-blank parameter
                                // name. The address needs a lookup from coordinates, and if that
                                // throws, only the address entry is dropped.
                                String address = locInput.getAddressParameterName();
                                if (StringUtils.isNotBlank(address)) {
                                    try {
                                        Address addr = LocationUtils.getAddressByLocation(loc.getLatitude(), loc
                                                .getLongitude());
                                        params.put(address, LocationUtils.addressToString(addr));
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }
                                String latitude = locInput.getLatitudeParameterName();
                                if (StringUtils.isNotBlank(latitude)) {
                                    params.put(latitude, String.valueOf(loc.getLatitude()));
                                }
                                String longitude = locInput.getLongitudeParameterName();
                                if (StringUtils.isNotBlank(longitude)) {
                                    params.put(longitude, String.valueOf(loc.getLongitude()));
                                }
                                // The map image path is sent only when the input is set to include
                                // it and has a non-blank parameter name.
                                if (locInput.isIncludeMapImage()) {
                                    String image = locInput.getMapImageParameterName();
                                    if (StringUtils.isNotBlank(image)) {
                                        params.put(image, loc.getPath());
                                    }
                                }
                            }
                        } else if (control instanceof CodeInput) {
                            if (v instanceof SCodeValue) {
                                CodeInput code = (CodeInput) control;
                                SCodeValue codeVal = (SCodeValue) v;
                                String image = code.getParameterImageName();
                                if (StringUtils.isNotBlank(image)) {
                                    // Sends the code value's image path under the configured image
                                    // parameter name.
                                    params.put(image, codeVal.getPath());
                                }
                            }
                        }
                        // Runs for every FormInput, location and code inputs included, so they
                        // also send their plain value. If this name equals one of the specific
                        // names above, this later put overwrites that entry.
                        String paramName = ((FormInput) control).getParameterName();
                        // The value sent is the SValue's toString, not its text value.
                        String paramValue = v.toString();
                        if (StringUtils.isNotBlank(paramName) && paramValue != null) {
                            params.put(paramName, paramValue);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        String typeMethod = action.getMethodType();
        String result = null;
        try {
            // Exceptions from the request are only logged, which leaves result null.
            result = getRequestor().executeExternalServerRequest(url, params, typeMethod, null);
        } catch (Exception e) {
            Log.e(TAG, "on sendToServer", e);
        }
        actionResult.setResult(result);
        actionResult.setResponseType(responseType);
        // Success depends only on receiving a non-null reply; the reply's content is not examined
        // here.
        actionResult.setSuccess(result != null);
        return actionResult;
    }
}
