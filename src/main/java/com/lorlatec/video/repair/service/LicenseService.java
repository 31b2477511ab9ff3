/*
 * Keeps a single-row SQLite license record and a table of repaired files in a per-user data
 * directory, and decides from them whether a repair may run and what it costs. getStatus reads the
 * row, recomputes an HMAC-SHA256 over the activated fields and classifies the record into a state;
 * canRepair, isDemoLicense, the trial-byte methods and the duration limit all build on that map.
 * recordSuccessfulRepair consumes quota after a repair, but skips files whose name-and-size
 * identifier is already in history. On Windows trial installs, reserveTrialRepair and
 * releaseTrialRepair hold in-memory byte reservations so that concurrent repairs together stay
 * within the byte budget. Activation takes two calls: prepareActivationUrl checks the password and
 * builds an encrypted token URL, then verifyAndActivateSerialKey checks the returned serial and
 * writes a fresh signed record.
 */
package com.lorlatec.video.repair.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlatec.video.repair.util.KernelRegistrationUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/**
 * As a Spring service this is normally one shared instance, so the constructor creates or migrates
 * the database once, when the bean is created.
 */
@Service
public class LicenseService {

    /**
     * HMAC key for every license signature; changing it makes every stored activated record report
     * INVALID_SIGNATURE.
     */
    private static final String HMAC_SECRET = "REPLACE_WITH_HMAC_SECRET";
    private static final String HMAC_ALGO = "HmacSHA256";
    /**
     * Trial file cap outside Windows; on Windows getDemoMaxFiles reports 0 and the byte budget
     * below applies instead.
     */
    private static final int DEMO_MAX_FILES = 9999;

    /**
     * 300 MiB, which is 314,572,800 bytes, shared by all trial repairs on Windows combined.
     */
    private static final long WINDOWS_TRIAL_MAX_BYTES = 300L * 1024L * 1024L;
    /**
     * Returned by getRepairDurationLimitSeconds for trial installs; activated installs get 0 from
     * that method.
     */
    private static final int DEMO_DURATION_SECONDS = 30;
    private final String dbPath;
    /**
     * Maps an absolute input path to the bytes reserved for a trial repair in progress; it lives
     * only in memory, so reservations are lost on restart and each must be removed through
     * releaseTrialRepair.
     */
    private final Map<String, Long> trialRepairReservations = new ConcurrentHashMap<>();
    private final String licenseProductName;
    /**
     * Null when the environment variable is unset, which makes getProductCode fall back to
     * KernelRegistrationUtil.
     */
    private final Map<String, Map<String, String>> licenseProductCodes;

    /**
     * dbPath must be assigned before ensureSchema, because connect builds its JDBC URL from it.
     */
    public LicenseService() {
        this.dbPath = resolveLicenseDbPath();
        this.licenseProductName = System.getenv().getOrDefault(
                "KVR_LICENSE_PRODUCT_NAME",
                "Kernel Video Repair"
        );
        this.licenseProductCodes = loadLicenseProductCodes();
        ensureSchema();
    }

    /**
     * Expects JSON such as {"25 Files":{"1 Year":"CODE"}}, mapping license type to duration to
     * product code; malformed JSON throws IllegalStateException and so stops the service from
     * being constructed.
     */
    private Map<String, Map<String, String>> loadLicenseProductCodes() {
        String configuredCodes = System.getenv("KVR_LICENSE_PRODUCT_CODES");
        if (configuredCodes == null || configuredCodes.isBlank()) {
            return null;
        }

        try {
            return new ObjectMapper().readValue(
                    configuredCodes,
                    new TypeReference<Map<String, Map<String, String>>>() {}
            );
        } catch (Exception e) {
            throw new IllegalStateException(
                    "KVR_LICENSE_PRODUCT_CODES must be a JSON object mapping license types to duration/product-code maps.",
                    e
            );
        }
    }

    /**
     * Chooses the data directory by OS name, and on Windows falls back to the home directory when
     * APPDATA is unset; the mkdirs result is not checked, so a failure only shows later when
     * connect cannot open the file.
     */
    private String resolveLicenseDbPath() {
        String osName = System.getProperty("os.name").toLowerCase();
        File appDataDir;
        if (osName.contains("mac")) {
            appDataDir = new File(System.getProperty("user.home"), "Library/Application Support/KernelVideoRepair");
        } else if (osName.contains("win")) {
            String appData = System.getenv("APPDATA");
            appDataDir = new File(appData != null ? appData : System.getProperty("user.home"), "RecoveryfixFreeMP4Repair");
        } else {
            appDataDir = new File(System.getProperty("user.home"), ".kernelvideorepair");
        }
        if (!appDataDir.exists()) appDataDir.mkdirs();
        return new File(appDataDir, "license.db").getAbsolutePath();
    }

    /**
     * Opens a new connection on every call, and each caller closes it with try-with-resources;
     * Class.forName makes sure the SQLite driver is registered first.
     */
    private Connection connect() throws SQLException {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite JDBC Driver missing", e);
        }
        return DriverManager.getConnection("jdbc:sqlite:" + dbPath);
    }

    /**
     * CHECK (id = 1) keeps the license table to a single row. SQL errors here are only printed, so
     * construction still succeeds and later queries fail instead.
     */
    private void ensureSchema() {
        String sqlLicense = "CREATE TABLE IF NOT EXISTS license (" +
                "id INTEGER PRIMARY KEY CHECK (id = 1), " +
                "email TEXT, " +
                "password TEXT, " +
                "product_code TEXT, " +
                "activation_hash TEXT, " +
                "lic_type TEXT, " +
                "lic_years TEXT, " +
                "activated_at TEXT, " +
                "expires_at TEXT, " +
                "max_files INTEGER, " +
                "files_used INTEGER, " +
                "demo_files_used INTEGER DEFAULT 0, " +
                "demo_bytes_used INTEGER DEFAULT 0, " +
                "last_checked_at TEXT, " +
                "signature TEXT)";
        String sqlHistory = "CREATE TABLE IF NOT EXISTS repaired_history (" +
                "file_identifier TEXT PRIMARY KEY, " +
                "repaired_at TEXT)";
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute(sqlLicense);
            // CREATE TABLE IF NOT EXISTS leaves an older table as it was, so a database made
            // before demo_bytes_used existed needs the column added explicitly.
            boolean migrateDemoBytes = !hasColumn(s, "license", "demo_bytes_used");
            if (migrateDemoBytes) {
                s.execute("ALTER TABLE license ADD COLUMN demo_bytes_used INTEGER DEFAULT 0");
            }
            s.execute(sqlHistory);
            // The backfill runs only on the start that added the column, and only on Windows where
            // bytes are budgeted; the history table is created just before because the backfill
            // reads it.
            if (migrateDemoBytes && isWindows()) {
                backfillLegacyTrialBytes(c);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private boolean hasColumn(Statement statement, String table, String column) throws SQLException {
        try (ResultSet columns = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (columns.next()) {
                if (column.equalsIgnoreCase(columns.getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Estimates the trial bytes an older, unactivated install already used, so migration does not
     * hand it a fresh budget. It returns early when there is no row, when the row is activated, or
     * when no trial files were counted.
     */
    private void backfillLegacyTrialBytes(Connection connection) throws SQLException {
        int demoFilesUsed;
        try (Statement statement = connection.createStatement();
             ResultSet license = statement.executeQuery("SELECT demo_files_used, email, signature FROM license WHERE id = 1")) {
            if (!license.next() || license.getString("email") != null || license.getString("signature") != null) {
                return;
            }
            demoFilesUsed = license.getInt("demo_files_used");
        }
        if (demoFilesUsed <= 0) {
            return;
        }

        long bytesUsed = 0;
        // Only the newest demo_files_used history entries are read, one per counted trial repair.
        String sql = "SELECT file_identifier FROM repaired_history ORDER BY repaired_at DESC LIMIT ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, demoFilesUsed);
            try (ResultSet history = statement.executeQuery()) {
                while (history.next()) {
                    String identifier = history.getString("file_identifier");
                    // Identifiers have the form name_size from getFileIdentifier, and lastIndexOf
                    // keeps underscores inside the name; for example "clip_a.mp4_1048576" yields
                    // 1048576.
                    int separator = identifier.lastIndexOf('_');
                    if (separator >= 0) {
                        try {
                            long fileBytes = Long.parseLong(identifier.substring(separator + 1));
                            if (fileBytes > 0) {
                                // Adds at most the budget still left, so the total never exceeds
                                // the maximum; with 250 MiB already counted and an 80 MiB file,
                                // only 50 MiB is added, for 300 MiB.
                                bytesUsed += Math.min(fileBytes, WINDOWS_TRIAL_MAX_BYTES - bytesUsed);
                            }
                        } catch (NumberFormatException ignored) {
                            System.err.println("[LICENSE DB] Skipping legacy trial history entry with invalid size: " + identifier);
                        }
                    }
                }
            }
        }
        if (bytesUsed > 0) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE license SET demo_bytes_used = ? WHERE id = 1")) {
                statement.setLong(1, bytesUsed);
                statement.executeUpdate();
            }
        }
    }

    /**
     * A file is identified by its name plus its length, so same-named files of equal size in
     * different folders count as one file, and a missing file gets length 0.
     */
    private String getFileIdentifier(String filePath) {
        File f = new File(filePath);
        return f.getName() + "_" + f.length();
    }

    /**
     * synchronized so that the history check and the counter update cannot interleave for two
     * calls on this instance.
     */
    public synchronized void recordSuccessfulRepair(String inputPath) {
        String fileId = getFileIdentifier(inputPath);
        try (Connection c = connect()) {
            String checkHistorySql = "SELECT 1 FROM repaired_history WHERE file_identifier = ?";
            try (PreparedStatement psCheck = c.prepareStatement(checkHistorySql)) {
                psCheck.setString(1, fileId);
                try (ResultSet rsCheck = psCheck.executeQuery()) {
                    // A repeat repair consumes nothing and leaves the history entry and its
                    // original timestamp as they are.
                    if (rsCheck.next()) {
                        System.out.println("[LICENSE DB] File already repaired previously (" + fileId + "). Quota NOT consumed.");
                        return;
                    }
                }
            }

            String selectSql = "SELECT * FROM license WHERE id = 1";
            try (Statement s = c.createStatement()) {
                try (ResultSet rs = s.executeQuery(selectSql)) {
                    // With no row yet, the first trial repair creates the row with a count of 1
                    // and this file's size as the bytes used.
                    if (!rs.next()) {
                        String initSql = "INSERT INTO license (id, demo_files_used, demo_bytes_used) VALUES (1, 1, ?)";
                        try (PreparedStatement initStmt = c.prepareStatement(initSql)) {
                            initStmt.setLong(1, new File(inputPath).length());
                            initStmt.executeUpdate();
                        }
                        insertRepairedHistory(c, fileId);
                        return;
                    }

                    String email = rs.getString("email");
                    String signature = rs.getString("signature");
                    boolean isActivated = email != null && signature != null;

                    if (isActivated) {
                        String password = rs.getString("password");
                        String productCode = rs.getString("product_code");
                        String activatedAt = rs.getString("activated_at");
                        String expiresAt = rs.getString("expires_at");
                        int maxFiles = rs.getInt("max_files");
                        int currentUsed = rs.getInt("files_used");

                        // With the quota used up the method returns without writing history, so a
                        // later repair of the same file is still checked against the quota.
                        if (currentUsed >= maxFiles) {
                            return;
                        }

                        // For example, with maxFiles 25 and currentUsed 24 the new count is 25,
                        // after which getStatus reports QUOTA_EXHAUSTED.
                        int filesUsed = Math.min(maxFiles, currentUsed + 1);
                        String nowTimestamp = Instant.now().toString();
                        // files_used and last_checked_at are part of the signed payload, so the
                        // row must be re-signed; without this getStatus would report
                        // INVALID_SIGNATURE after the next repair.
                        String newSignature = sign(email, password, productCode, activatedAt, expiresAt, maxFiles, filesUsed, nowTimestamp);

                        String updateSql = "UPDATE license SET files_used = ?, last_checked_at = ?, signature = ? WHERE id = 1";
                        try (PreparedStatement ps = c.prepareStatement(updateSql)) {
                            ps.setInt(1, filesUsed);
                            ps.setString(2, nowTimestamp);
                            ps.setString(3, newSignature);
                            ps.executeUpdate();
                        }
                    } else {
                        // The byte total is added inside the SQL statement from the stored value,
                        // while the file count is computed from the value just read.
                        int demoUsed = rs.getInt("demo_files_used") + 1;
                        String updateSql = "UPDATE license SET demo_files_used = ?, demo_bytes_used = demo_bytes_used + ? WHERE id = 1";
                        try (PreparedStatement ps = c.prepareStatement(updateSql)) {
                            ps.setInt(1, demoUsed);
                            ps.setLong(2, new File(inputPath).length());
                            ps.executeUpdate();
                        }
                    }

                    // The history entry is written last, so a later repair of the same file
                    // consumes nothing.
                    insertRepairedHistory(c, fileId);
                }
            }
        } catch (SQLException e) {
            // Database failures reach the caller unchecked, and the history entry and count may
            // then not have been written.
            throw new RuntimeException("Failed to update repair count in license.db", e);
        }
    }

    /**
     * INSERT OR IGNORE makes a duplicate identifier a no-op, so the first repaired_at is kept.
     */
    private void insertRepairedHistory(Connection c, String fileId) throws SQLException {
        String insertHistorySql = "INSERT OR IGNORE INTO repaired_history (file_identifier, repaired_at) VALUES (?, ?)";
        try (PreparedStatement psHist = c.prepareStatement(insertHistorySql)) {
            psHist.setString(1, fileId);
            psHist.setString(2, Instant.now().toString());
            psHist.executeUpdate();
        }
    }

    /**
     * Joins the fields with "|" in a fixed order that the signing in recordSuccessfulRepair and
     * the check in getStatus both rely on; String.join writes any null field as "null". The
     * 32-byte MAC is returned as a 44-character Base64 string.
     */
    private String sign(String email, String password, String productCode, String activatedAt,
                        String expiresAt, int maxFiles, int filesUsed, String lastCheckedAt) {
        String payload = String.join("|", email, password, productCode, activatedAt, expiresAt,
                String.valueOf(maxFiles), String.valueOf(filesUsed), lastCheckedAt);
        try {
            Mac mac = Mac.getInstance(HMAC_ALGO);
            mac.init(new SecretKeySpec(HMAC_SECRET.getBytes(StandardCharsets.UTF_8), HMAC_ALGO));
            byte[] raw = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(raw);
        } catch (Exception e) {
            throw new RuntimeException("Failed to sign license record", e);
        }
    }

    /**
     * True only when the stored license is currently valid and its email matches the argument
     * without case, after the argument is trimmed.
     */
    private boolean isAlreadyActive(String email) {
        Map<String, Object> status = getStatus();
        boolean isValid = Boolean.TRUE.equals(status.get("valid"));
        if (isValid) {
            String activeEmail = (String) status.get("email");
            return activeEmail != null && activeEmail.equalsIgnoreCase(email.trim());
        }
        return false;
    }

    /**
     * Trial on Windows is allowed while stored bytes are under the budget, trial elsewhere while
     * files used is under the cap, and an activated license only in the ACTIVE state; for example,
     * a Windows trial that has used exactly 300 MiB is refused.
     */
    public boolean canRepair() {
        Map<String, Object> status = getStatus();
        boolean isDemo = Boolean.TRUE.equals(status.get("isDemo"));
        String state = (String) status.get("state");
        if (isDemo) {
            if (isWindows()) {
                return ((Number) status.getOrDefault("demoBytesUsed", 0L)).longValue() < WINDOWS_TRIAL_MAX_BYTES;
            }
            int demoUsed = (int) status.getOrDefault("demoFilesUsed", 0);
            int demoMaxFiles = (int) status.getOrDefault("demoMaxFiles", DEMO_MAX_FILES);
            return demoUsed < demoMaxFiles;
        }
        return "ACTIVE".equals(state);
    }

    /**
     * Trial limits on this installation are the Windows byte budget, so this is the same as the OS
     * check.
     */
    public boolean hasWindowsTrialLimits() {
        return isWindows();
    }

    /**
     * 0 means that no byte budget applies on this OS.
     */
    public long getTrialMaxBytes() {
        return isWindows() ? WINDOWS_TRIAL_MAX_BYTES : 0;
    }

    public boolean isDemoLicense() {
        return Boolean.TRUE.equals(getStatus().get("isDemo"));
    }

    /**
     * Returns true without reserving anything when not on Windows or when activated. Otherwise it
     * refuses a path that is already reserved, and a file larger than the budget minus stored
     * usage minus other reservations; with 200 MiB used, 50 MiB reserved and a 60 MiB file, only
     * 50 MiB remains, so it is refused.
     */
    public synchronized boolean reserveTrialRepair(String inputPath) {
        if (!isWindows() || !isDemoLicense()) {
            return true;
        }

        File inputFile = new File(inputPath);
        String absolutePath = inputFile.getAbsolutePath();
        if (trialRepairReservations.containsKey(absolutePath)) {
            return false;
        }

        long reservedBytes = trialRepairReservations.values().stream().mapToLong(Long::longValue).sum();
        long usedBytes = ((Number) getStatus().getOrDefault("demoBytesUsed", 0L)).longValue();
        long fileBytes = inputFile.length();
        if (fileBytes > WINDOWS_TRIAL_MAX_BYTES - usedBytes - reservedBytes) {
            return false;
        }

        trialRepairReservations.put(absolutePath, fileBytes);
        return true;
    }

    /**
     * Unlike the trialRemainingBytes value in getStatus, this also subtracts in-progress
     * reservations, and it clamps at zero.
     */
    public synchronized long getTrialRemainingBytes() {
        if (!isWindows() || !isDemoLicense()) {
            return WINDOWS_TRIAL_MAX_BYTES;
        }

        long usedBytes = ((Number) getStatus().getOrDefault("demoBytesUsed", 0L)).longValue();
        long reservedBytes = trialRepairReservations.values().stream().mapToLong(Long::longValue).sum();
        return Math.max(0, WINDOWS_TRIAL_MAX_BYTES - usedBytes - reservedBytes);
    }

    /**
     * The path is made absolute the same way as in reserveTrialRepair so the key matches, and a
     * path that was never reserved is ignored.
     */
    public synchronized void releaseTrialRepair(String inputPath) {
        if (inputPath != null) {
            trialRepairReservations.remove(new File(inputPath).getAbsolutePath());
        }
    }

    /**
     * The empty default keeps the check from throwing when os.name is not set.
     */
    private boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    public int getRepairDurationLimitSeconds() {
        Map<String, Object> status = getStatus();
        boolean isDemo = Boolean.TRUE.equals(status.get("isDemo"));
        return isDemo ? DEMO_DURATION_SECONDS : 0;
    }

    /**
     * Always returns a map with the product name and license options. On top of that it adds
     * either trial counters, full activated details with a state, or an ERROR state when anything
     * fails.
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> status = new HashMap<>();
        status.put("licenseProductName", licenseProductName);
        status.put("licenseOptions", getLicenseOptions());

        String sql = "SELECT * FROM license WHERE id = 1";
        try (Connection c = connect(); Statement s = c.createStatement()) {
            try (ResultSet rs = s.executeQuery(sql)) {
                // A fresh install with no row is reported as a trial with zero usage.
                if (!rs.next()) {
                    status.put("state", "NOT_ACTIVATED");
                    status.put("valid", false);
                    status.put("isDemo", true);
                    status.put("demoFilesUsed", 0);
                    status.put("demoBytesUsed", 0L);
                    status.put("demoMaxFiles", getDemoMaxFiles());
                    addWindowsTrialLimits(status);
                    return status;
                }

                int demoFilesUsed = rs.getInt("demo_files_used");
                status.put("demoFilesUsed", demoFilesUsed);
                status.put("demoBytesUsed", rs.getLong("demo_bytes_used"));
                status.put("demoMaxFiles", getDemoMaxFiles());
                addWindowsTrialLimits(status);

                String email = rs.getString("email");
                String password = rs.getString("password");
                String productCode = rs.getString("product_code");
                String storedSig = rs.getString("signature");

                // A row that has no email or no signature holds only trial counters from
                // recordSuccessfulRepair, so it stays a trial.
                if (email == null || storedSig == null) {
                    status.put("state", "NOT_ACTIVATED");
                    status.put("valid", false);
                    status.put("isDemo", true);
                    return status;
                }

                status.put("isDemo", false);

                String activatedAt = rs.getString("activated_at");
                String expiresAt = rs.getString("expires_at");
                int maxFiles = rs.getInt("max_files");
                int filesUsed = rs.getInt("files_used");
                String lastCheckedAt = rs.getString("last_checked_at");

                // The signature is recomputed from the stored fields, so changing any of them in
                // the database outside this class makes it mismatch.
                String recomputed = sign(email, password, productCode, activatedAt, expiresAt, maxFiles, filesUsed, lastCheckedAt);
                boolean signatureValid = recomputed.equals(storedSig);

                Instant now = Instant.now();
                // Instant.parse throws on a null or malformed value, and the catch below then
                // reports ERROR.
                boolean expired = now.isAfter(Instant.parse(expiresAt));
                // last_checked_at moves forward with each activated repair, so a system clock set
                // earlier than that instant is detected here.
                boolean clockRolledBack = now.isBefore(Instant.parse(lastCheckedAt));
                boolean quotaExhausted = filesUsed >= maxFiles;

                String state;
                boolean valid = false;
                // Checks run in priority order: a bad signature hides every other state, and clock
                // rollback is checked before expiry, then quota.
                if (!signatureValid) {
                    state = "INVALID_SIGNATURE";
                } else if (clockRolledBack) {
                    state = "CLOCK_ROLLEDBACK";
                } else if (expired) {
                    state = "EXPIRED";
                } else if (quotaExhausted) {
                    state = "QUOTA_EXHAUSTED";
                } else {
                    state = "ACTIVE";
                    valid = true;
                }

                status.put("state", state);
                status.put("valid", valid);
                status.put("email", email);
                status.put("password", password);
                status.put("licType", rs.getString("lic_type"));
                status.put("licYears", rs.getString("lic_years"));
                status.put("expiresAt", expiresAt);
                status.put("filesUsed", filesUsed);
                status.put("maxFiles", maxFiles);
                // Clamped so that a count above the maximum still reports zero remaining.
                status.put("filesRemaining", Math.max(0, maxFiles - filesUsed));
            }
        } catch (Exception e) {
            // Errors are reported with isDemo true, so callers that look only at isDemo apply
            // trial rules.
            status.put("state", "ERROR");
            status.put("valid", false);
            status.put("isDemo", true);
        }
        return status;
    }

    /**
     * 0 on Windows, where file counts are not limited (trialUnlimitedFiles) and only bytes are
     * budgeted.
     */
    private int getDemoMaxFiles() {
        return isWindows() ? 0 : DEMO_MAX_FILES;
    }

    /**
     * Must run after demoBytesUsed is put into the map, and its remaining figure ignores in-memory
     * reservations.
     */
    private void addWindowsTrialLimits(Map<String, Object> status) {
        if (isWindows()) {
            status.put("trialLimitsEnabled", true);
            status.put("trialUnlimitedFiles", true);
            status.put("trialMaxBytes", WINDOWS_TRIAL_MAX_BYTES);
            status.put("trialRemainingBytes", Math.max(0, WINDOWS_TRIAL_MAX_BYTES -
                    ((Number) status.getOrDefault("demoBytesUsed", 0L)).longValue()));
        }
    }

    /**
     * Pairs each license type with the durations that have a non-blank product code and drops
     * types that have none; the built-in type list is used only when no codes are configured.
     */
    private List<Map<String, Object>> getLicenseOptions() {
        Map<String, Map<String, String>> codes = licenseProductCodes;
        List<String> durations = List.of("1 Year", "2 Year", "Unlimited");
        List<String> licenseTypes = codes == null
                ? List.of("1 File", "25 Files", "50 Files", "100 Files", "250 Files", "500 Files",
                "1000 Files", "1500 Files", "2000 Files", "2500 Files", "5000 Files", "Unlimited Files")
                : new ArrayList<>(codes.keySet());
        List<Map<String, Object>> options = new ArrayList<>();

        for (String licenseType : licenseTypes) {
            List<String> availableDurations = durations.stream()
                    .filter(duration -> !getProductCode(licenseType, duration).isBlank())
                    .toList();
            if (!availableDurations.isEmpty()) {
                options.add(Map.of("licType", licenseType, "durations", availableDurations));
            }
        }

        return options;
    }

    /**
     * Configured codes take precedence, and an unknown type or duration there yields an empty
     * string rather than null.
     */
    private String getProductCode(String licType, String duration) {
        if (licenseProductCodes == null) {
            return KernelRegistrationUtil.getProductCode(licType, duration);
        }
        return licenseProductCodes.getOrDefault(licType, Map.of()).getOrDefault(duration, "");
    }

    /**
     * Refuses to re-activate the same email and password while the current license is valid. It
     * then checks that the password equals the registration number derived from email and product
     * code, ignoring case, and returns the URL together with the values that
     * verifyAndActivateSerialKey needs later.
     */
    public Map<String, String> prepareActivationUrl(String email, String password, String licType, String durationYears) {
        String cleanEmail = email != null ? email.trim() : "";
        String cleanPassword = password != null ? password.trim() : "";

        Map<String, Object> currentStatus = getStatus();
        if (Boolean.TRUE.equals(currentStatus.get("valid"))) {
            String activeEmail = (String) currentStatus.get("email");
            String activePassword = (String) currentStatus.get("password");
            if (activeEmail != null && activeEmail.equalsIgnoreCase(cleanEmail) &&
                activePassword != null && activePassword.equals(cleanPassword)) {
                throw new IllegalArgumentException("License is already activated for this email address.");
            }
        }

        String productCode = getProductCode(licType, durationYears);
        if (productCode.isEmpty()) {
            throw new IllegalArgumentException("Invalid license type or duration.");
        }

        String expectedPassword = KernelRegistrationUtil.getRegistrationNumber(email, productCode);
        if (!expectedPassword.equalsIgnoreCase(password.trim())) {
            throw new IllegalArgumentException("Please enter correct Email Address and Password.");
        }

        // Used when the host-name lookup fails.
        String computerName = "DESKTOP-CLIENT";
        try {
            computerName = java.net.InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {}

        // A new random id per request; it and the computer name are returned because the serial
        // check later hashes both.
        String uid = java.util.UUID.randomUUID().toString();
        String productName = this.licenseProductName;

        // Every field is enclosed by "<TAG>" delimiters before the whole string is encrypted into
        // the URL path.
        String strFinal = "<TAG>" + computerName + "<TAG>" + uid + "<TAG>" + productName + "<TAG>" +
                email.trim() + "<TAG>" + productCode + "<TAG>" + password.trim() + "<TAG>";

        String encryptedFinal = KernelRegistrationUtil.encryptString(strFinal);
        String activationUrl = "https://activation.example/activation/token/" + encryptedFinal;

        Map<String, String> result = new HashMap<>();
        result.put("activationUrl", activationUrl);
        result.put("computerName", computerName);
        result.put("uid", uid);
        result.put("productCode", productCode);
        return result;
    }

    /**
     * Recomputes the expected serial as an MD5 of the request values, compares it without case,
     * and then writes a fresh signed record. computerName and uid must be the values returned by
     * prepareActivationUrl, since both are hashed.
     */
    public void verifyAndActivateSerialKey(String email, String password, String licType, String durationYears,
                                           String serialKey, String computerName, String uid) {
        String cleanEmail = email != null ? email.trim() : "";
        String cleanPassword = password != null ? password.trim() : "";

        Map<String, Object> currentStatus = getStatus();
        if (Boolean.TRUE.equals(currentStatus.get("valid"))) {
            String activeEmail = (String) currentStatus.get("email");
            String activePassword = (String) currentStatus.get("password");
            if (activeEmail != null && activeEmail.equalsIgnoreCase(cleanEmail) &&
                activePassword != null && activePassword.equals(cleanPassword)) {
                throw new IllegalArgumentException("License is already activated for this email address.");
            }
        }

        String productCode = getProductCode(licType, durationYears);
        // The parts are concatenated with no separators in this fixed order, so any change to the
        // order changes the expected serial.
        String strHas = computerName + email.trim() + productCode + password.trim() + "REPLACE_WITH_SERIAL_SALT" + uid;
        String expectedSerialKey = KernelRegistrationUtil.getMd5(strHas);

        if (!expectedSerialKey.equalsIgnoreCase(serialKey.trim())) {
            throw new IllegalArgumentException("Invalid activation details / Serial key mismatch.");
        }

        // For example, "25 Files" gives 25 and "Unlimited Files" gives 999999.
        int maxFiles = getMaxFilesForLicenseType(licType);
        java.time.Instant now = Instant.now();
        java.time.Instant expiresAt;
        // "1 Year" adds 365 days, "2 Year" adds 730, and any other duration adds 36500 days; case
        // is ignored.
        if ("1 Year".equalsIgnoreCase(durationYears)) {
            expiresAt = now.plus(365, java.time.temporal.ChronoUnit.DAYS);
        } else if ("2 Year".equalsIgnoreCase(durationYears)) {
            expiresAt = now.plus(730, java.time.temporal.ChronoUnit.DAYS);
        } else {
            expiresAt = now.plus(36500, java.time.temporal.ChronoUnit.DAYS); // effectively unlimited
        }

        String activatedAtStr = now.toString();
        String expiresAtStr = expiresAt.toString();
        String lastCheckedAtStr = activatedAtStr;

        // A new activation is signed with zero files used and with last_checked_at equal to the
        // activation time.
        String signature = sign(email, password, productCode, activatedAtStr, expiresAtStr, maxFiles, 0, lastCheckedAtStr);

        // The upsert replaces any earlier activation and resets files_used to 0, while the trial
        // counters in the same row are left as they were.
        String sql = "INSERT INTO license (id, email, password, product_code, activation_hash, lic_type, lic_years, activated_at, expires_at, max_files, files_used, last_checked_at, signature) " +
                "VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?) " +
                "ON CONFLICT(id) DO UPDATE SET " +
                "email=excluded.email, password=excluded.password, product_code=excluded.product_code, " +
                "activation_hash=excluded.activation_hash, lic_type=excluded.lic_type, lic_years=excluded.lic_years, " +
                "activated_at=excluded.activated_at, expires_at=excluded.expires_at, max_files=excluded.max_files, " +
                "files_used=0, last_checked_at=excluded.last_checked_at, signature=excluded.signature";

        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, email.trim());
            ps.setString(2, password.trim());
            ps.setString(3, productCode);
            // The verified serial is stored as activation_hash.
            ps.setString(4, expectedSerialKey);
            ps.setString(5, licType);
            ps.setString(6, durationYears);
            ps.setString(7, activatedAtStr);
            ps.setString(8, expiresAtStr);
            ps.setInt(9, maxFiles);
            ps.setString(10, lastCheckedAtStr);
            ps.setString(11, signature);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to save activation details in license.db", e);
        }
    }

    /**
     * Any type containing "unlimited" gets 999999; otherwise the first run of digits is used, and
     * a type with no digits gets 1.
     */
    private int getMaxFilesForLicenseType(String licType) {
        if (licType.toLowerCase().contains("unlimited")) return 999999;
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\d+").matcher(licType);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group());
        }
        return 1; // fallback default
    }
}
