/*
 * Binds Spring configuration under the "mqtt" prefix into a bean and derives MQTT credentials and
 * topic strings from it. The major domain, sub domain and device ids are joined with slashes into
 * a user name. That user name feeds both the client id and the password plain text, and the three
 * topic methods extend the same path with fixed segments. One class-level timestamp is fixed when
 * the class loads and shared by the client id and the password, so repeated calls in one JVM give
 * identical values. Equals, hashCode and toString cover every instance field but not that static
 * timestamp.
 */
package com.norredex.mqtt.bean;

import com.norredex.mqtt.utils.EncryptUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Spring registers this as a bean and fills it through the setters from keys such as mqtt.hostUrl.
 * The construct methods read the bound fields, so they only give meaningful output after binding
 * has run; before that every id segment is null.
 */
@Component
@ConfigurationProperties(prefix = "mqtt")
public class SeanConMqttProperties {

    private final static Logger log = LoggerFactory.getLogger(SeanConMqttProperties.class);

    /**
     * Seconds since the epoch, taken once when the class initialises; integer division drops the
     * milliseconds, so 1000500 ms becomes "1000". Being static, every instance and every later
     * call reuse it, which keeps the client id suffix and the password timestamp in step.
     */
    private static String timeStamp = String.valueOf(System.currentTimeMillis()/1000L);

    /***是否订阅**/
    private Boolean ifSubscribe = true;

    /**
     * Bound as configured; constructUserName does not read this field but builds its own value
     * from the domain and device ids.
     */
    private String username;

    /**
     * Bound as configured; constructPwd ignores it and derives its own value from the user name,
     * timestamp and preSecret.
     */
    private String password;

    private String hostUrl;

    /**
     * Bound as configured; constructClientId builds an independent value and never reads or writes
     * this field.
     */
    private String clientId;

    /**
     * Primitive, so a missing property leaves 0 rather than null; equals compares it with == and
     * hashCode adds it directly.
     */
    private int timeout;

    private int keepAlive;

    /**
     * The Boolean and Long wrappers below stay null when their property is absent, so a caller
     * that unboxes them without a check gets a NullPointerException.
     */
    private Boolean cleanStart;

    private Long sessionExpiryInterval;

    private Boolean reconnect;

    private Boolean isOpen;

    private Integer qos;

    /**
     * Used only as the key argument to EncryptUtils.encrypt in constructPwd.
     */
    private String preSecret;

    /**
     * This id, subDomainId and deviceId are the three path segments shared by the user name and
     * all topics; a null one is appended as the literal text "null".
     */
    private String majorDomainId;

    private String subDomainId;

    private String deviceId;

    /**
     * Rendered into the client id via String.valueOf(Object), so a null value appears as "null"
     * instead of throwing.
     */
    private Integer secureMode;

    private Integer signMethod;

    /**
     * Bound from an indexed list property; stays null when no topics are configured.
     */
    private List<String> defaultTopic;

    /**
     * Joins user name, secure mode, sign method and the shared timestamp with underscores. With
     * ids a, b, d, secureMode 2, signMethod 1 and timestamp 1000 the result is a/b/d_2_1_1000.
     */
    public String constructClientId() {
        String userName = constructUserName();
        // An Integer argument selects String.valueOf(Object), which yields "null" for a missing
        // value; an unboxing overload would throw instead.
        String secureMode = String.valueOf(getSecureMode());
        String signMethod = String.valueOf(getSignMethod());
        StringBuilder sb = new StringBuilder();
        return sb.append(userName)
                .append("_")
                .append(secureMode)
                .append("_")
                .append(signMethod)
                .append("_")
                .append(timeStamp)
                .toString();
    }

    /**
     * Slash-joins the three ids, for example a, b, d giving a/b/d; both constructClientId and
     * constructPwd build on this exact string.
     */
    public String constructUserName() {
        String majorDomain = getMajorDomainId();
        String subDomain = getSubDomainId();
        String deviceId = getDeviceId();
        StringBuilder sb = new StringBuilder();
        return sb.append(majorDomain)
                .append("/")
                .append(subDomain)
                .append("/")
                .append(deviceId)
                .toString();
    }

    /**
     * Rebuilds the user name prefix itself rather than calling constructUserName, so changing that
     * method's format does not change the topics. With ids a, b, d it yields
     * a/b/d/queueMode/updateCon/ including the trailing slash.
     */
    public String constructUploadTopic() {
        String majorDomain = getMajorDomainId();
        String subDomain = getSubDomainId();
        String deviceId = getDeviceId();
        StringBuilder sb = new StringBuilder();
        return sb.append(majorDomain)
                .append("/")
                .append(subDomain)
                .append("/")
                .append(deviceId)
                .append("/")
                .append("queueMode")
                .append("/")
                .append("updateCon")
                .append("/")
                .toString();
    }

    /**
     * Same prefix as the upload topic but ending in updateConR, for example
     * a/b/d/queueMode/updateConR/; any change to the shared prefix must be copied into all three
     * topic methods.
     */
    public String constructUploadResTopic() {
        String majorDomain = getMajorDomainId();
        String subDomain = getSubDomainId();
        String deviceId = getDeviceId();
        StringBuilder sb = new StringBuilder();
        return sb.append(majorDomain)
                .append("/")
                .append(subDomain)
                .append("/")
                .append(deviceId)
                .append("/")
                .append("queueMode")
                .append("/")
                .append("updateConR")
                .append("/")
                .toString();
    }

    /**
     * Same prefix as the other topics with the segment set, for example a/b/d/queueMode/set/,
     * again with a trailing slash.
     */
    public String controlCommendTopic() {
        String majorDomain = getMajorDomainId();
        String subDomain = getSubDomainId();
        String deviceId = getDeviceId();
        StringBuilder sb = new StringBuilder();
        return sb.append(majorDomain)
                .append("/")
                .append(subDomain)
                .append("/")
                .append(deviceId)
                .append("/")
                .append("queueMode")
                .append("/")
                .append("set")
                .append("/")
                .toString();
    }

    /**
     * Builds the plain text by concatenation with no separators and encrypts it with preSecret.
     * With user name a/b/d and timestamp 1000 the text is clientIda/b/dtimestamp1000.
     */
    public String constructPwd() {
        String userName = constructUserName();
        StringBuilder sb = new StringBuilder();

        String pwd = sb.append("clientId")
                .append(userName)
                .append("timestamp")
                .append(timeStamp)
                .toString();
        // The pattern "{{}}" prints the value wrapped in literal braces, since only the inner pair
        // is an SLF4J placeholder.
        log.info("pwd before encrpt is {{}}",pwd);
        try {
            // A null preSecret is passed straight through, so what happens then depends on
            // EncryptUtils.encrypt.
            String ret = EncryptUtils.encrypt(pwd,getPreSecret());
            log.info("pwd constructed");
            return ret;
        } catch (Exception e) {
            log.error("exception at constructPwd ",e);
            return "";
        }
    }

    /**
     * Returns true unless configuration overrides the field initialiser.
     */
    public Boolean getIfSubscribe() {
        return ifSubscribe;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public Boolean getCleanStart() {
        return cleanStart;
    }

    public Long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public Boolean getReconnect() {
        return reconnect;
    }

    public Boolean getIsOpen() {
        return isOpen;
    }

    public Integer getQos() {
        return qos;
    }

    public String getPreSecret() {
        return preSecret;
    }

    public String getMajorDomainId() {
        return majorDomainId;
    }

    public String getSubDomainId() {
        return subDomainId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Integer getSecureMode() {
        return secureMode;
    }

    public Integer getSignMethod() {
        return signMethod;
    }

    public List<String> getDefaultTopic() {
        return defaultTopic;
    }

    /**
     * The setters are the binding surface; each stores its argument directly, with no validation
     * or conversion.
     */
    public void setIfSubscribe(Boolean ifSubscribe) {
        this.ifSubscribe = ifSubscribe;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setCleanStart(Boolean cleanStart) {
        this.cleanStart = cleanStart;
    }

    public void setSessionExpiryInterval(Long sessionExpiryInterval) {
        this.sessionExpiryInterval = sessionExpiryInterval;
    }

    public void setReconnect(Boolean reconnect) {
        this.reconnect = reconnect;
    }

    public void setIsOpen(Boolean isOpen) {
        this.isOpen = isOpen;
    }

    public void setQos(Integer qos) {
        this.qos = qos;
    }

    public void setPreSecret(String preSecret) {
        this.preSecret = preSecret;
    }

    public void setMajorDomainId(String majorDomainId) {
        this.majorDomainId = majorDomainId;
    }

    public void setSubDomainId(String subDomainId) {
        this.subDomainId = subDomainId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSecureMode(Integer secureMode) {
        this.secureMode = secureMode;
    }

    public void setSignMethod(Integer signMethod) {
        this.signMethod = signMethod;
    }

    /**
     * Keeps the caller's list reference as is, so later changes to that list show through
     * getDefaultTopic.
     */
    public void setDefaultTopic(List<String> defaultTopic) {
        this.defaultTopic = defaultTopic;
    }

    /**
     * Checks the two primitives first with ==, then every wrapper and reference field with a
     * null-safe equals, returning false at the first difference; two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SeanConMqttProperties)) return false;
        final SeanConMqttProperties other = (SeanConMqttProperties) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to reject plain instances.
        if (!other.canEqual(this)) return false;
        if (this.getTimeout() != other.getTimeout()) return false;
        if (this.getKeepAlive() != other.getKeepAlive()) return false;
        final Object this$ifSubscribe = this.getIfSubscribe();
        final Object other$ifSubscribe = other.getIfSubscribe();
        if (this$ifSubscribe == null ? other$ifSubscribe != null : !this$ifSubscribe.equals(other$ifSubscribe))
            return false;
        final Object this$cleanStart = this.getCleanStart();
        final Object other$cleanStart = other.getCleanStart();
        if (this$cleanStart == null ? other$cleanStart != null : !this$cleanStart.equals(other$cleanStart))
            return false;
        final Object this$sessionExpiryInterval = this.getSessionExpiryInterval();
        final Object other$sessionExpiryInterval = other.getSessionExpiryInterval();
        if (this$sessionExpiryInterval == null ? other$sessionExpiryInterval != null : !this$sessionExpiryInterval.equals(other$sessionExpiryInterval))
            return false;
        final Object this$reconnect = this.getReconnect();
        final Object other$reconnect = other.getReconnect();
        if (this$reconnect == null ? other$reconnect != null : !this$reconnect.equals(other$reconnect)) return false;
        final Object this$isOpen = this.getIsOpen();
        final Object other$isOpen = other.getIsOpen();
        if (this$isOpen == null ? other$isOpen != null : !this$isOpen.equals(other$isOpen)) return false;
        final Object this$qos = this.getQos();
        final Object other$qos = other.getQos();
        if (this$qos == null ? other$qos != null : !this$qos.equals(other$qos)) return false;
        final Object this$secureMode = this.getSecureMode();
        final Object other$secureMode = other.getSecureMode();
        if (this$secureMode == null ? other$secureMode != null : !this$secureMode.equals(other$secureMode))
            return false;
        final Object this$signMethod = this.getSignMethod();
        final Object other$signMethod = other.getSignMethod();
        if (this$signMethod == null ? other$signMethod != null : !this$signMethod.equals(other$signMethod))
            return false;
        final Object this$username = this.getUsername();
        final Object other$username = other.getUsername();
        if (this$username == null ? other$username != null : !this$username.equals(other$username)) return false;
        final Object this$password = this.getPassword();
        final Object other$password = other.getPassword();
        if (this$password == null ? other$password != null : !this$password.equals(other$password)) return false;
        final Object this$hostUrl = this.getHostUrl();
        final Object other$hostUrl = other.getHostUrl();
        if (this$hostUrl == null ? other$hostUrl != null : !this$hostUrl.equals(other$hostUrl)) return false;
        final Object this$clientId = this.getClientId();
        final Object other$clientId = other.getClientId();
        if (this$clientId == null ? other$clientId != null : !this$clientId.equals(other$clientId)) return false;
        final Object this$preSecret = this.getPreSecret();
        final Object other$preSecret = other.getPreSecret();
        if (this$preSecret == null ? other$preSecret != null : !this$preSecret.equals(other$preSecret)) return false;
        final Object this$majorDomainId = this.getMajorDomainId();
        final Object other$majorDomainId = other.getMajorDomainId();
        if (this$majorDomainId == null ? other$majorDomainId != null : !this$majorDomainId.equals(other$majorDomainId))
            return false;
        final Object this$subDomainId = this.getSubDomainId();
        final Object other$subDomainId = other.getSubDomainId();
        if (this$subDomainId == null ? other$subDomainId != null : !this$subDomainId.equals(other$subDomainId))
            return false;
        final Object this$deviceId = this.getDeviceId();
        final Object other$deviceId = other.getDeviceId();
        if (this$deviceId == null ? other$deviceId != null : !this$deviceId.equals(other$deviceId)) return false;
        final Object this$defaultTopic = this.getDefaultTopic();
        final Object other$defaultTopic = other.getDefaultTopic();
        if (this$defaultTopic == null ? other$defaultTopic != null : !this$defaultTopic.equals(other$defaultTopic))
            return false;
        return true;
    }

    /**
     * Subclasses that add state can override this to return false for base instances, so that
     * equals fails in both directions.
     */
    protected boolean canEqual(Object other) {
        return other instanceof SeanConMqttProperties;
    }

    /**
     * Starts at 1 and, for each of the same fields equals uses, multiplies by 59 and adds the
     * field's hash, with 43 standing in for null. Using the same fields keeps equal objects
     * hashing equally, and int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getTimeout();
        result = result * PRIME + this.getKeepAlive();
        final Object $ifSubscribe = this.getIfSubscribe();
        result = result * PRIME + ($ifSubscribe == null ? 43 : $ifSubscribe.hashCode());
        final Object $cleanStart = this.getCleanStart();
        result = result * PRIME + ($cleanStart == null ? 43 : $cleanStart.hashCode());
        final Object $sessionExpiryInterval = this.getSessionExpiryInterval();
        result = result * PRIME + ($sessionExpiryInterval == null ? 43 : $sessionExpiryInterval.hashCode());
        final Object $reconnect = this.getReconnect();
        result = result * PRIME + ($reconnect == null ? 43 : $reconnect.hashCode());
        final Object $isOpen = this.getIsOpen();
        result = result * PRIME + ($isOpen == null ? 43 : $isOpen.hashCode());
        final Object $qos = this.getQos();
        result = result * PRIME + ($qos == null ? 43 : $qos.hashCode());
        final Object $secureMode = this.getSecureMode();
        result = result * PRIME + ($secureMode == null ? 43 : $secureMode.hashCode());
        final Object $signMethod = this.getSignMethod();
        result = result * PRIME + ($signMethod == null ? 43 : $signMethod.hashCode());
        final Object $username = this.getUsername();
        result = result * PRIME + ($username == null ? 43 : $username.hashCode());
        final Object $password = this.getPassword();
        result = result * PRIME + ($password == null ? 43 : $password.hashCode());
        final Object $hostUrl = this.getHostUrl();
        result = result * PRIME + ($hostUrl == null ? 43 : $hostUrl.hashCode());
        final Object $clientId = this.getClientId();
        result = result * PRIME + ($clientId == null ? 43 : $clientId.hashCode());
        final Object $preSecret = this.getPreSecret();
        result = result * PRIME + ($preSecret == null ? 43 : $preSecret.hashCode());
        final Object $majorDomainId = this.getMajorDomainId();
        result = result * PRIME + ($majorDomainId == null ? 43 : $majorDomainId.hashCode());
        final Object $subDomainId = this.getSubDomainId();
        result = result * PRIME + ($subDomainId == null ? 43 : $subDomainId.hashCode());
        final Object $deviceId = this.getDeviceId();
        result = result * PRIME + ($deviceId == null ? 43 : $deviceId.hashCode());
        final Object $defaultTopic = this.getDefaultTopic();
        result = result * PRIME + ($defaultTopic == null ? 43 : $defaultTopic.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists every instance field value in declaration order, with nulls printed as "null"; the
        // static timestamp is not included.
        return "SeanConMqttProperties(ifSubscribe=" + this.getIfSubscribe() + ", username=" + this.getUsername() + ", password=" + this.getPassword() + ", hostUrl=" + this.getHostUrl() + ", clientId=" + this.getClientId() + ", timeout=" + this.getTimeout() + ", keepAlive=" + this.getKeepAlive() + ", cleanStart=" + this.getCleanStart() + ", sessionExpiryInterval=" + this.getSessionExpiryInterval() + ", reconnect=" + this.getReconnect() + ", isOpen=" + this.getIsOpen() + ", qos=" + this.getQos() + ", preSecret=" + this.getPreSecret() + ", majorDomainId=" + this.getMajorDomainId() + ", subDomainId=" + this.getSubDomainId() + ", deviceId=" + this.getDeviceId() + ", secureMode=" + this.getSecureMode() + ", signMethod=" + this.getSignMethod() + ", defaultTopic=" + this.getDefaultTopic() + ")";
    }
}
