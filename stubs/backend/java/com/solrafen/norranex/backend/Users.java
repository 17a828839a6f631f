// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import static com.solrafen.norranex.backend.BackendServer.ApiError;

/**
 * The app's users: addUser, login, customLogin, logout, updateUser, forgotPassword, removeUser.
 * Login-like commands answer {"user":{...}} as UserLoginInfo.parseFromString reads it.
 */
public class Users {

    // API error codes, as NorranexApiErrorCode names them (2 has no name there)
    private static final int INVALID_CREDENTIALS = 2;
    private static final int MEMBER_ID_NOT_FOUND = 19;
    private static final int MEMBER_ID_NOT_AVAILABLE = 20;
    private static final int USER_ALREADY_EXISTS = 29;
    private static final int EMAIL_IS_INVALID = 30;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static class User {
        int id;
        String guid;
        String email;
        String password;
        String name = "";
        String memberId = "";
        String company = "";
        String companyId = "";
        String latitude;
        String longitude;
        final Map<String, String> profile = new HashMap<>();
        final Set<String> devices = new HashSet<>();
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String> mails = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    synchronized JsonObject addUser(Json.Params p) {
        String email = p.required("email").trim();
        String password = p.required("password");
        checkEmail(email, null);
        String memberId = p.string("memberId");
        if (memberId != null && findByMemberId(memberId) != null) {
            throw new ApiError(409, MEMBER_ID_NOT_AVAILABLE, "The member ID " + memberId + " is taken");
        }
        User user = new User();
        user.id = nextId++;
        user.guid = UUID.randomUUID().toString();
        user.email = email;
        user.password = password;
        user.name = value(p.string("name"), "");
        user.memberId = value(memberId, "");
        user.company = value(p.string("company"), "");
        user.companyId = value(p.string("companyId"), "");
        user.latitude = value(p.string("latitude"), "-91");
        user.longitude = value(p.string("longitude"), "-181");
        for (String field : new String[]{"companySize", "phoneNumber", "jobTitle", "custom"}) {
            if (p.string(field) != null) {
                user.profile.put(field, p.string(field));
            }
        }
        users.put(user.id, user);
        return signIn(user, p.string("deviceId"));
    }

    synchronized JsonObject login(Json.Params p) {
        User user = findByEmail(p.required("email"));
        return signIn(checkPassword(user, p.string("password")), p.string("deviceId"));
    }

    /**
     * The login of a custom login form: setClause {"login", "password"}, where login is the
     * user's email or member ID.
     */
    synchronized JsonObject customLogin(Json.Params p) {
        JsonElement setClause = p.json("setClause");
        if (setClause == null || !setClause.isJsonObject()) {
            throw new ApiError(400, 0, "Parameter setClause is missing");
        }
        String login = Json.string(setClause.getAsJsonObject(), "login", "");
        User user = login.contains("@") ? findByEmail(login) : findByMemberId(login);
        if (user == null && !login.contains("@")) {
            throw new ApiError(401, MEMBER_ID_NOT_FOUND, "No user has the member ID " + login);
        }
        return signIn(checkPassword(user, Json.string(setClause.getAsJsonObject(), "password", null)), p.string("deviceId"));
    }

    /** userId is the user's guid */
    synchronized JsonObject logout(Json.Params p) {
        String guid = p.required("userId");
        for (User user : users.values()) {
            if (user.guid.equals(guid)) {
                user.devices.remove(p.string("deviceId"));
                return Json.result("value", "Success");
            }
        }
        throw new ApiError(404, 0, "Unknown user");
    }

    synchronized JsonObject updateUser(Json.Params p) {
        User user = get(p.integer("userId", -1));
        checkPassword(user, p.string("oldPassword"));
        String email = value(p.string("newEmail"), user.email).trim();
        checkEmail(email, user);
        user.email = email;
        user.name = value(p.string("newName"), user.name);
        user.password = value(p.string("newPassword"), user.password);
        return toJson(user);
    }

    /** Sets a new password and "mails" it to the user (see {@link #lastMailTo(String)}). */
    synchronized JsonObject forgotPassword(Json.Params p) {
        String email = p.required("email");
        User user = findByEmail(email);
        if (user == null) {
            throw new ApiError(404, 0, "No user has the email " + email);
        }
        user.password = Long.toString(Math.abs(random.nextLong()), 36);
        mails.put(user.email, "Your new password: " + user.password);
        return Json.result("value", "Success");
    }

    synchronized JsonObject removeUser(Json.Params p) {
        users.remove(get(p.integer("userId", -1)).id);
        return Json.result("value", "Success");
    }

    /** @return the text of the last mail sent to the address, or null */
    public synchronized String lastMailTo(String email) {
        return mails.get(email);
    }

    /** @return the devices the user with this email is logged in on */
    public synchronized Set<String> devicesOf(String email) {
        User user = findByEmail(email);
        return user == null ? new HashSet<String>() : new HashSet<>(user.devices);
    }

    /** @return the user as login answers give it (the inner "user" object); an unknown id is an error */
    synchronized JsonObject userJson(int id) {
        return toJson(get(id)).getAsJsonObject("user");
    }

    private JsonObject signIn(User user, String deviceId) {
        if (deviceId != null) {
            user.devices.add(deviceId);
        }
        return toJson(user);
    }

    private User checkPassword(User user, String password) {
        if (user == null || !user.password.equals(password)) {
            throw new ApiError(401, INVALID_CREDENTIALS, "Invalid email or password");
        }
        return user;
    }

    private void checkEmail(String email, User owner) {
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(400, EMAIL_IS_INVALID, "The email address " + email + " is invalid");
        }
        User other = findByEmail(email);
        if (other != null && other != owner) {
            throw new ApiError(409, USER_ALREADY_EXISTS, "A user with the email " + email + " already exists");
        }
    }

    private User get(int id) {
        User user = users.get(id);
        if (user == null) {
            throw new ApiError(404, 0, "Unknown user " + id);
        }
        return user;
    }

    private User findByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private User findByMemberId(String memberId) {
        for (User user : users.values()) {
            if (!memberId.isEmpty() && user.memberId.equals(memberId)) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject toJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("email", user.email);
        json.addProperty("name", user.name);
        json.addProperty("userType", "general");
        json.addProperty("userGuid", user.guid);
        json.addProperty("memberId", user.memberId);
        json.addProperty("company", user.company);
        json.addProperty("companyId", user.companyId);
        json.addProperty("isActivated", true);
        JsonObject location = new JsonObject();
        location.addProperty("latitude", user.latitude);
        location.addProperty("longitude", user.longitude);
        json.add("location", location);
        JsonObject answer = new JsonObject();
        answer.add("user", json);
        return answer;
    }

    private static String value(String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
