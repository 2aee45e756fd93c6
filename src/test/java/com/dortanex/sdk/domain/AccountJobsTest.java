/*
 * Runs Account's calls through StandInRule, whose result and failure helpers return a request's
 * value or its error. One test creates an account and logs in with the credentials it stored. The
 * other places an account straight into the server state with a derived password, then goes
 * through login, password change, logout, refused logins and a new login. Both tests check the
 * account and session records left on the server.
 */
package com.dortanex.sdk.domain;

import static com.dortanex.zdk.StandInRule.failure;
import static com.dortanex.zdk.StandInRule.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortanex.sdk.DortanexException;
import com.dortanex.zdk.StandInRule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import standin.State;

/**
 * The account calls of Account against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The confirmed identity that accountWithPassword gives the account. It is used as the login
     * name.
     */
    private static final String PHONE = "+46701234567";

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void aCreatedAccountLogsInWithTheCredentialsItStored() {
        // login gets only an application version, so it must use the credentials createAccount
        // stored.
        result(Account.createAccount("guest@example.com", "secret"));
        result(Account.login("2.0"));

        JsonObject account = standIn.record("accounts", "account_zuid", result(Account.getAccountId()));
        assertEquals("guest@example.com", account.getAsJsonObject("common_info").get("name").getAsString());
        JsonObject device = account.getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals(State.text(device, "device_zuid"), Device.getDeviceId());
        assertEquals("2.0", State.text(device, "application_version"));
    }

    /**
     * An account whose password the server holds in the form loginAccount sends (PBKDF2 with the
     * account's salt), e.g. one made on the web.
     */
    private void accountWithPassword(String password) throws Exception {
        String zuid = State.newZuid();
        // Derives the password key with 1024 iterations and 128 bits, salted with "account-"
        // followed by the new zuid.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                password.toCharArray(), ("account-" + zuid).getBytes(StandardCharsets.UTF_8), 1024, 128)).getEncoded();
        JsonObject account = JsonParser.parseString("{'devices': [], 'password_generation': 1, 'confirmed_identities': [{'identityZuid': 'I1', 'identity': '" + PHONE + "'}]}").getAsJsonObject();
        account.addProperty("account_zuid", zuid);
        // %032x writes the 16 key bytes as 32 lowercase hex digits and keeps leading zeros. A
        // signum of 1 makes the BigInteger positive, so no minus sign appears.
        account.addProperty("password", String.format("%032x", new BigInteger(1, key)));
        // The add runs under the state object's lock, so it cannot overlap other code that locks
        // the same object.
        synchronized (standIn.server.state()) {
            standIn.server.state().list("accounts").add(account);
        }
    }

    @Test
    public void anAccountLogsInChangesItsPasswordAndLogsOut() throws Exception {
        accountWithPassword("first");
        assertFalse(result(Account.loginAccount(PHONE, "first", "2.0")));
        String account = result(Account.getAccountId());
        result(Account.changePassword("first", "second"));
        result(Account.logout());
        // After logout, no session record may still contain the account id.
        for (Object session : standIn.server.state().list("sessions")) {
            assertFalse(session.toString().contains(account));
        }

        // The old password is now refused with 401, and a phone with no identity gives
        // IDENTITY_NOT_FOUND.
        assertEquals("401", ((DortanexException) failure(Account.loginAccount(PHONE, "first", "2.0"))).getErrorCode());
        assertEquals("IDENTITY_NOT_FOUND", failure(Account.loginAccount("+46700000000", "second", "2.0")).getMessage());
        result(Account.loginAccount(PHONE, "second", "2.0"));
        assertTrue(result(Account.checkLoggedIn()));
        // The new login registers this device on the account record.
        JsonArray devices = standIn.record("accounts", "account_zuid", account).getAsJsonArray("devices");
        assertEquals(Device.getDeviceId(), State.text(devices.get(0).getAsJsonObject(), "device_zuid"));
    }
}
