/*
 * Builds connection settings and payment requests for a network POS terminal from ConfigStore and
 * FiscalConfig. It also probes whether the terminal answers and queues maintenance work. Every
 * request builder formats the session as at least four zero-padded digits. Each one fills the
 * country and language fields through applyCountry, and sale and void also write the amount in
 * hundredths.
 */
package app.util;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.fiscal2.MaintenanceTask;
import app.fiscal2.MoneyAmount;
import payment.protocol.CountryCurrency;
import payment.protocol.Language;
import payment.protocol.TransactionType;
import terminal.TerminalConnection;
import terminal.TransactionConfig;
import terminal.TransactionRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

public abstract class PosTerminalHelper {

    /**
     * Fails when the "pos_terminal_use" flag is off. Otherwise it delegates with a null option,
     * which means three retries.
     */
    public static TerminalConnection requireConfig() throws AppException {
        if (!ConfigStore.getBoolean("pos_terminal_use")) {
            throw new AppException("Pos terminal not configured");
        }
        return PosTerminalHelper.buildConfig(null);
    }

    public static TransactionRequest cancelTransaction(int session){
        TransactionConfig config = new TransactionConfig();
        // Locale.US keeps the digits ASCII. For example, 7 becomes "0007", while 12345 keeps all
        // five digits.
        config.sessionId = String.format(Locale.US, "%04d", session);
        config.transactionType = TransactionType.CANCEL_PREVIOUS_TRANSACTION;

        // A cancel carries only session, type and country settings, with no amount, sequence or
        // request id.
        PosTerminalHelper.applyCountry(config);

        return new TransactionRequest(config);
    }

    /**
     * IP and port must both be non-empty and the port must parse as an int, or AppException is
     * thrown. The option's value is unused: only null versus non-null matters, choosing 3 or 10
     * retries.
     */
    public static TerminalConnection buildConfig(Integer option) throws AppException{
        String ip = ConfigStore.getString("pos_terminal_ip");
        String optPort = ConfigStore.getString("pos_terminal_port");
        if(TextUtils.isEmpty(ip) || TextUtils.isEmpty(optPort)) {
            throw new AppException("Pos terminal not configured");
        }
        int port;
        try {
            port = Integer.parseInt(optPort);
        }catch (NumberFormatException ex){
            throw new AppException("Pos terminal not configured", ex);
        }
        if (option==null) {
            TerminalConnection connection = new TerminalConnection();
            connection.retryCount = 3;
            connection.host = ip;
            connection.port = port;
            return connection;
        }
        else {
            TerminalConnection config = new TerminalConnection();
            config.host = ip;
            config.port = port;
            config.retryCount = 10;
            return config;
        }
    }

    public static TransactionRequest sale(int session, MoneyAmount amount) {
        TransactionConfig config = new TransactionConfig();
        config.sessionId = String.format(Locale.US, "%04d", session);
        config.transactionType = TransactionType.SALE;
        config.sequenceNumber = "1";
        // The amount is multiplied by one hundred, scaled to no decimals and written as digits.
        // For example, 12.34 becomes "1234".
        config.terminalId = "" + amount.multiply(MoneyAmount.ONE_HUNDRED).setScale(0, 4).longValue();
        PosTerminalHelper.applyCountry(config);
        return new TransactionRequest(config);
    }

    public static TransactionRequest voidTransaction(int session, int rrn, MoneyAmount amount){
        TransactionConfig config = new TransactionConfig();
        config.sessionId = String.format(Locale.US, "%04d", session);
        config.sequenceNumber = "1";
        config.transactionType = TransactionType.VOID_TRANSACTION;
        // The reference number is zero-padded to six digits, so 42 becomes "000042".
        config.requestId = String.format(Locale.US, "%06d", rrn);
        config.terminalId = "" + amount.multiply(MoneyAmount.ONE_HUNDRED).setScale(0, 4).longValue();
        PosTerminalHelper.applyCountry(config);
        return new TransactionRequest(config);
    }

    /**
     * Kosovo shares the Serbian language but has its own currency code. A null or unlisted country
     * leaves both fields untouched.
     */
    public static void applyCountry(TransactionConfig config) {
        if (FiscalConfig.getCountry() != null) {
            switch (FiscalConfig.getCountry()) {
                case CROATIA:
                    config.processingMode = CountryCurrency.CROATIA;
                    config.securityMode = Language.CROATIAN;
                    return;
                case SLOVENIA:
                    config.processingMode = CountryCurrency.SLOVENIA;
                    config.securityMode = Language.SLOVENE;
                    return;
                case SERBIA:
                    config.processingMode = CountryCurrency.SERBIA;
                    config.securityMode = Language.SERBIAN;
                    return;
                case KOSOVO:
                    config.processingMode = CountryCurrency.KOSOVO;
                    config.securityMode = Language.SERBIAN;
                    return;
            }
        }
    }

    public static BooleanHolder detectTerminal() {
        // The ping is attempted only when IP and port are set and the network is online. A 2000 ms
        // reachability check decides the result.
        if (!TextUtils.isEmpty(ConfigStore.getString("pos_terminal_ip")) && !TextUtils.isEmpty(ConfigStore.getString("pos_terminal_port")) && AppUtils.isNetworkOnline()) {
            try {
                Log.log(3, "PosTerminalHelper", "Pinging " + ConfigStore.getString("pos_terminal_ip"));
                if (InetAddress.getByName(ConfigStore.getString("pos_terminal_ip")).isReachable(2000)) {
                    Log.log(3, "PosTerminalHelper", "Pos terminal detected on " + ConfigStore.getString("pos_terminal_ip"));
                    return new BooleanHolder(true);
                }
                Log.log(3, "PosTerminalHelper", "No pos terminal found on " + ConfigStore.getString("pos_terminal_ip"));
                return new BooleanHolder(false);
            }
            catch(IOException e) {
                Log.debugWithException("PosTerminalHelper", "No pos terminal found on " + ConfigStore.getString("pos_terminal_ip"), e);
                return new BooleanHolder(false);
            }
        }
        // Both paths return false; the log only tells missing configuration apart from an offline
        // network.
        if (TextUtils.isEmpty(ConfigStore.getString("pos_terminal_ip")) || TextUtils.isEmpty(ConfigStore.getString("pos_terminal_port"))) {
            Log.log(3, "PosTerminalHelper", "Pos terminal not configured");
        }
        else {
            Log.log(3, "PosTerminalHelper", "Pos terminal network not detected");
        }
        return new BooleanHolder(false);
    }

    /**
     * Only queues the task on the application executor and returns at once.
     */
    public static void triggerSync() {
        PantheonRAApplication.executor.execute(new MaintenanceTask(2));
    }
}
