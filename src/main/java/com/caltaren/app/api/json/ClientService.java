/*
 * Groups the client-service API: request classes that build their fields through static create
 * methods, and plain data classes that Gson maps to and from JSON. Most requests inherit a URL
 * formed from the service path plus their own class name, while a few override getUrl with fixed
 * or https addresses. Each sendRequest calls the base sendRequest with its response type and may
 * add checks on the parsed response before reporting success. Date fields go through the Date
 * adapter registered by getGson.
 */
package com.caltaren.app.api.json;

import com.caltaren.app.TVApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClientService extends JsonService {
    /**
     * One cart line; createItem fills itemID, itemType and a qty of 1, leaving price, expDate and
     * allEpisodes at their defaults.
     */
    public static class CartItem extends JsonApiObject {
        public boolean allEpisodes;
        public int itemID;
        public int itemType;
        public int qty;

        public double price;
        public Date expDate;
    }

    public static class Cart extends JsonApiObject {
        /**
         * Stays null in a cart from createEmpty; the Gson from getGson leaves null fields out of
         * the request JSON.
         */
        public List<CartItem> m_items;
        public String ccNum;
        public int ccCVV;
        public String ccExpDate;

        public int profileID;
    }

    public static class PreparePurchase extends BaseClientServiceRequestObject<KeyValue[]> {
        @Override
        protected String getUrl() {
            return BASE_SERVICE_PATH.replaceFirst("http://", "https://") + "/Handlers/ClientService.ashx/json/PreparePurchase";
        }

        /**
         * The item is serialized as a nested object in the request body.
         */
        public ProtoItem item;
        @Override
        public boolean sendRequest() {
            // Success needs a parsed, non-empty array, so an empty reply counts as failure.
            return sendRequest(KeyValue[].class) && response != null && response.length >0;
        }

        public static PreparePurchase create(String sessionId, ProtoItem item) {
            PreparePurchase res = new PreparePurchase();
            res.sessionID = sessionId;
            res.item = item;
            return res;
        }
    }

    public static class CheckOut extends BaseClientServiceRequestObject<KeyValue[]> {
        public Cart cart;

        @Override
        public boolean sendRequest() {
            // Any non-null array counts as success, including an empty one.
            return sendRequest(KeyValue[].class) && response != null;
        }

        /**
         * Only sessionID and an empty cart are set, so no items, card or profile are sent.
         */
        public static CheckOut createEmpty(String sessionId) {
            CheckOut res = new CheckOut();
            res.sessionID = sessionId;
            res.cart = new Cart();
            return res;
        }

        /**
         * Sends one item billed to a profile, with no card fields.
         */
        public static CheckOut create(String sessionId, ProtoItem item, int profileId) {
            CartItem cartItem = createItem(item);
            CheckOut res = new CheckOut();
            res.sessionID = sessionId;
            res.cart = new Cart();
            res.cart.profileID = profileId;
            res.cart.m_items = new ArrayList<>();
            res.cart.m_items.add(cartItem);
            return res;
        }

        /**
         * Sends one item with card details, leaving profileID at 0.
         */
        public static CheckOut create(String sessionId, ProtoItem item, int ccCVV, String ccNum, String ccExpDate) {
            CartItem cartItem = createItem(item);
            CheckOut res = new CheckOut();
            res.sessionID = sessionId;
            res.cart = new Cart();
            res.cart.ccCVV = ccCVV;
            res.cart.ccNum = ccNum;
            res.cart.ccExpDate = ccExpDate;
            res.cart.m_items = new ArrayList<>();
            res.cart.m_items.add(cartItem);
            return res;
        }

        private static CartItem createItem(ProtoItem item) {
            CartItem cartItem = new CartItem();
            cartItem.itemID = item.id;
            cartItem.itemType = item.contentType;
            cartItem.qty = 1;
            return cartItem;
        }
    }

    public static class SetSettings extends BaseClientServiceRequestObject<Boolean> {
        public ClientSettings cs;

        @Override
        public boolean sendRequest() {
            return sendRequest(Boolean.class) && response != null;
        }

        /**
         * Only the quality preset is set; the other settings fields stay null and are omitted from
         * the JSON.
         */
        public static SetSettings create(String sessionId, StreamQualityPreset quality) {
            SetSettings res = new SetSettings();
            res.sessionID = sessionId;
            res.cs = new ClientSettings();
            res.cs.streamPreference = new MediaService.StreamSettings();
            res.cs.streamPreference.qualityPreset = quality.getValue();
            return res;
        }
    }

    public static class GetApps extends BaseClientServiceRequestObject<String> {
        @Override
        public boolean sendRequest() {
            // Without a session the request is never sent: this returns false and the fail handler
            // is not called.
            return sessionID != null && sendRequest(String.class) && response != null;
        }
    }

    public static class SetMessagesRead extends BaseClientServiceRequestObject<Boolean> {
        public int[] messageIDs;

        @Override
        public boolean sendRequest() {
            // True only means the reply parsed; the parsed Boolean itself is not checked.
            return sendRequest(Boolean.class);
        }
    }

    /**
     * Запрос текущих сообщений клиента
     */
    public static class GetMessages extends BaseClientServiceRequestObject<ClientMessage[]> {
        @Override
        public boolean sendRequest() {
            // True even if the reply parsed to null, so callers need to check response.
            return sendRequest(ClientMessage[].class);
        }
    }

    public static class ClientMessage extends JsonApiObject {
        public String body;
        /**
         * Date fields such as expires and sent are read through the adapter from getGson.
         */
        public Date expires;
        public int id;
        public boolean isRead;
        public Date sent;
        public String subject;
    }

    public static abstract class BaseClientServiceRequestObject<T> extends BaseRequestObject<T> {
        /**
         * Subclasses inherit the getUrl below, so a class name is its endpoint and renaming a
         * request class changes the URL it posts to.
         */
        protected static final String CLIENT_SERVICE_URL = BASE_SERVICE_PATH + "JsonClientService.svc/json/";

        @Override
        protected String getUrl() {
            // E.g. GetSettings posts to CLIENT_SERVICE_URL followed by "GetSettings"; a name
            // containing "$" keeps only the text after the first "$".
            String className = this.getClass().getSimpleName();
            if(className.contains("$"))
                className = className.substring(className.indexOf("$") + 1);
            return CLIENT_SERVICE_URL + className;
        }
    }

    public static class GetSettings extends BaseClientServiceRequestObject<ClientSettings> {
        @Override
        public boolean sendRequest() {
            // Success also needs a non-null parsed settings object.
            return sendRequest(ClientSettings.class) && response != null;
        }

        public static GetSettings create(String sessionId) {
            GetSettings res = new GetSettings();
            res.sessionID = sessionId;
            return res;
        }
    }

    public static class ClientAppSettings extends JsonApiObject {
        public AppSettings appSettings;
        public AccessCredentials clientCredentials;
    }

    public static class ClientDevice {
        /**
         * Not a JsonApiObject, so it lacks the JSON toString, but Gson still maps it by field
         * name.
         */
        public String alias;
        public String macAddress;
        public String localIP;
    }

    public static class GetDevices extends BaseClientServiceRequestObject<ClientDevice[]> {
        /**
         * Hides the inherited constant; static fields bind at compile time, so the getUrl override
         * below is needed for this value to be used.
         */
        protected static final String CLIENT_SERVICE_URL = "http://devices.example/dev/JsonClientService.svc/json/";

        @Override
        public boolean sendRequest() {
            // True once the reply parsed, even if the array is null or empty.
            return sendRequest(ClientDevice[].class);
        }

        public static GetDevices create(String sessionId) {
            GetDevices res = new GetDevices();
            res.sessionID = sessionId;
            return res;
        }

        @Override
        protected String getUrl() {
            String className = this.getClass().getSimpleName();
            if(className.contains("$"))
                className = className.substring(className.indexOf("$") + 1);
            return CLIENT_SERVICE_URL + className;
        }
    }

    public static class SetDeviceProperty extends BaseClientServiceRequestObject<String> {
        public String appName;
        public String macAddress;
        public String key;
        public String value;

        private static final String BOX_ALIAS = "box.alias";

        @Override
        public boolean sendRequest() {
            return sendRequest(String.class);
        }

        public static SetDeviceProperty create(String macAddress, String alias) {
            SetDeviceProperty res = new SetDeviceProperty();
            // The application name and BOX_ALIAS key are fixed, so this request only sets the
            // device alias, and no session ID is attached.
            res.appName = "GAB_BERUT";
            res.macAddress = macAddress;
            res.key = BOX_ALIAS;
            res.value = alias;
            return res;
        }

        @Override
        protected String getUrl() {
            // A fixed address that does not depend on the shared service path.
            return "http://box-settings.example/JsonClientService.svc/json/SetDeviceProperty";
        }
    }

    /**
     * Content metadata; the id and contentType inherited from ProtoItem are what createItem copies
     * into a cart line.
     */
    public static class ContentItem extends ProtoItem {
        public double rating;
        public boolean bookmarked;
        public String name;
        public int advisory;
        public String description;
        public int[] suggestedItems;
        public int status;
        public int episodeNum;
        public int[] children;
        public boolean isContainer;
        public int containerID;
        public int[] availableFormats;
        public int imageCount;
        public Date item_date;
        public int[] contentGenres;
    }

    public static class RegisterClient extends BaseClientServiceRequestObject<RegisterResult> {
        public ClientAppSettings cc;
        public RegisterInfo info;

        @Override
        public boolean sendRequest() {
            return sendRequest(RegisterResult.class);
        }

        /**
         * The session goes inside cc.clientCredentials rather than the top-level sessionID, and
         * info asks for the RequestAdultPIN registration type.
         */
        public static RegisterClient create(String sessionId) {
            RegisterClient res = new RegisterClient();
            res.cc = new ClientAppSettings();
            res.cc.clientCredentials = new AccessCredentials();
            res.cc.clientCredentials.sessionID = sessionId;
            res.info = new RegisterInfo();
            res.info.RegisterInfoType = RegisterInfoType.RequestAdultPIN.getValue();
            return res;
        }
    }

    public static class RegisterResult extends JsonApiObject {
        /**
         * Gson maps fields by name, so these capitalized names are the JSON keys.
         */
        public boolean Result;
        public String Description;
    }

    public static class RegisterInfo extends JsonApiObject {
        public String DeviceID;
        public String DeviceName;
        public String EMail;
        public ClientInfo Info;
        public String PIN;
        public String PhoneNumber;
        /**
         * Holds the RegisterInfoType enum's int value, as set through getValue in
         * RegisterClient.create.
         */
        public int RegisterInfoType; // RegisterInfoType enum
    }

    public static class ClientInfo extends JsonApiObject {
        public String address1;
        public String address2;
        public String appt;
        public String city;
        public Country country;
        public String email;
        public String firstName;
        public String lastName;
        public String notes;
        public String phone;
        public State state;
        public String zip;
    }

    public static class PlayerType extends JsonApiObject {
        public String code;
        public int id;
        public String name;
    }

    public static class ClientSubscriptionService extends JsonApiObject {
        public int serviceContentType;
        public int serviceStatus;
    }

    public static class State extends JsonApiObject {
        public String code;
        public int countryID;
        public int id;
        public String name;
    }

    public static class Country extends JsonApiObject {
        public String code;
        public int id;
        public String name;
        public int[] regions;
    }

    public static class AppSettings extends JsonApiObject {
        public int siteID;
        public String appName;
        public List<KeyValue> settings;
    }

    public static class AccessCredentials extends JsonApiObject {
        public String sessionID;
        public String LoginCountry;
        public String StbMacAddress;
        public String UserLogin;
        public String UserPassword;
        public String UserSystemID;
        public String UserSystemPassword;
        public KeyValue[] settings;

        public String clientIP;
    }

    public static class ClientSettings extends JsonApiObject {
        public MediaService.StreamSettings streamPreference;
        public ClientSubscriptionService[] clientServices;
        public KeyValue[] settings;
        public PlayerType playerType;
        /**
         * Boxed so that a value missing from the JSON stays null instead of becoming false.
         */
        public Boolean adultEnabled;
        public String timeZoneName;
        public String language;
    }

    public static class ChannelOrder extends JsonApiObject {
        public ChannelPosition[] channelPositions;
    }

    public static class BalancingArea extends JsonApiObject {
        public int id;
        public String name;
    }

    public static class DeliveryNetwork extends JsonApiObject {
        public int id;
        public String name;
    }

    public static class ChannelPosition extends JsonApiObject {
        public ContentService.Channel channel;
        public int order;
        public boolean updated;
        public boolean visible;
    }

    public static class ClientPackage extends JsonApiObject {
        public int currency;
        public Date endUsage;
        public Date expires;
        public int frequency;
        public int id;
        public boolean isActive;
        public boolean isFree;
        public String name;
        public int[] packageType;
        public int period;
        public int price;
        public Date startUsage;
    }

    /**
     * Запрос на выход из приложения
     */
    public static class ClientLogout extends BaseClientServiceRequestObject<Boolean> {
        public ClientAppSettings cc;

        @Override
        public boolean sendRequest() {
            return sendRequest(Boolean.class);
        }

        /**
         * Identifies the client inside cc.clientCredentials by session ID, with TVApp.deviceId as
         * the box MAC address; the top-level sessionID stays null.
         */
        public static ClientLogout create(String sessionId) {
            ClientLogout res = new ClientLogout();
            res.cc = new ClientAppSettings();
            res.cc.clientCredentials = new AccessCredentials();
            res.cc.clientCredentials.sessionID = sessionId;
            res.cc.clientCredentials.StbMacAddress = TVApp.deviceId;
            return res;
        }
    }

    public static class Login extends BaseClientServiceRequestObject<ClientAppSettings> {
        public ClientAppSettings cc;

        @Override
        public String getUrl() {
            // Login posts to the https form of the shared service path rather than the class-name
            // URL.
            return BASE_SERVICE_PATH.replaceFirst("http://", "https://") + "Handlers/ClientService.ashx/json/Login";
        }

        @Override
        public boolean sendRequest() {
            // Success needs a non-empty session ID in the returned credentials; a reply without
            // one counts as failure even when it parsed.
            return sendRequest(ClientAppSettings.class) && response != null
                    && response.clientCredentials != null
                    && response.clientCredentials.sessionID != null
                    && response.clientCredentials.sessionID.length() != 0;
        }

        /**
         * Login and password fill both the user and the user-system credential pairs; no session
         * ID is set because none exists yet.
         */
        public static Login create(String login, String password, String macAddress, String application, List<KeyValue> settings) {
            Login res = new Login();
            res.cc = new ClientAppSettings();
            res.cc.appSettings = new AppSettings();
            res.cc.appSettings.appName = application;
            res.cc.appSettings.settings = settings;
            res.cc.clientCredentials = new AccessCredentials();
            res.cc.clientCredentials.UserLogin = login;
            res.cc.clientCredentials.UserPassword = password;
            res.cc.clientCredentials.UserSystemID = login;
            res.cc.clientCredentials.UserSystemPassword = password;
            res.cc.clientCredentials.StbMacAddress = macAddress;

            return res;
        }
    }

    public static class RemoteControlKey extends JsonApiObject {
        public String action;
        public String keyRC1;
        public String keyRC2;
        public String keyRC3;
        public String modifierKeyRC1;
        public String modifierKeyRC2;
        public String modifierKeyRC3;
    }

    public static class RcKeyMap extends JsonApiObject {
        public RemoteControlKey[] actions;
    }

    public static class OperationResult extends JsonApiObject {
        public boolean Result;
        public String Description;
    }

    public static class RedeemScratchCode extends BaseClientServiceRequestObject<OperationResult> {
        public String scratchCode;

        @Override
        public boolean sendRequest() {
            // True only means the reply parsed; the outcome itself is in response.Result and
            // Description.
            return sendRequest(OperationResult.class);
        }

        public static RedeemScratchCode create(String sessionId, String scratchCode) {
            RedeemScratchCode res = new RedeemScratchCode();
            res.sessionID = sessionId;
            res.scratchCode = scratchCode;
            return res;
        }
    }

    public static class ClientResources extends BaseClientServiceRequestObject<String> {
        /**
         * Resource code for rental terms, passed to create as code.
         */
        public static final String RENT_TERMS = "movie_rent_terms";

        public String resourceCode;

        @Override
        public boolean sendRequest() {
            return sendRequest(String.class);
        }

        public static ClientResources create(String sessionId, String code) {
            ClientResources res = new ClientResources();
            res.sessionID = sessionId;
            res.resourceCode = code;
            return res;
        }
    }
}
