package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_DeployTable;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Publishes the fields of one crawled record to a deploy target, as its {@code Crawler_DeployTable} says. A target
 * that names a database ({@code dbType}, host, port, name, user, password) gets one row in the table that its
 * {@code deployParams} names, one column per field. Any other target gets the fields posted as a form to its
 * {@code deployUrl}, followed by its {@code deployParams} (already a query string). The result holds the target's
 * answer (the response body, or the database product), or the error.
 */
public final class DeployExecutor {

    private DeployExecutor() {
    }

    /**
     * Never throws for I/O or SQL failures; those end in result as success false with the error
     * text.
     */
    public static void deploy(Long crawlDataId, DeployResult result, AppContext context, Long urlId, String url,
            List<DataBean> beans, DeployTarget target, String digest, int fetchTimes, int orderIndex, Long logId) {
        Crawler_DeployTable table = target.getTable();
        try {
            // A non-empty dbType selects the database insert; null or empty posts the form to
            // deployUrl.
            if (table.getDbType() != null && !table.getDbType().isEmpty()) {
                result.setMessage(insertRow(table, beans));
                result.setSuccess(true);
            } else {
                FetchCallback answer = context.getHttpClient().post(formRequest(context, table, beans));
                result.setMessage(answer.getBody());
                // Any 2xx counts as success: 201 / 100 is 2, while 302 gives 3 and fails.
                result.setSuccess(answer.getStatus() / 100 == 2);
            }
        } catch (IOException | SQLException e) {
            result.setSuccess(false);
            // Some exceptions carry no message; toString gives at least the class name.
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private static HttpRequest formRequest(AppContext context, Crawler_DeployTable table, List<DataBean> beans) {
        List<String> params = new ArrayList<String>();
        if (beans != null) {
            for (DataBean bean : beans) {
                // Names and values are URL-encoded as UTF-8, and a null value is sent as empty.
                params.add(URLEncoder.encode(bean.getName(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(bean.getValue() == null ? "" : bean.getValue(), StandardCharsets.UTF_8));
            }
        }
        if (table.getDeployParams() != null && !table.getDeployParams().isEmpty()) {
            // Appended without encoding, because deployParams is already a query string.
            params.add(table.getDeployParams());
        }
        HttpRequest request = new HttpRequest(context.getHttpClient());
        request.setUrl(table.getDeployUrl());
        request.setParams(params);
        request.setConnectTimeout(context.getConnectTimeout());
        request.setReadTimeout(context.getReadTimeout());
        return request;
    }

    private static String insertRow(Crawler_DeployTable table, List<DataBean> beans) throws SQLException {
        String type = table.getDbType().toLowerCase();
        String port = table.getDbPort() == null || table.getDbPort().isEmpty() ? "" : ":" + table.getDbPort();
        String jdbcUrl = ("h2".equals(type) ? "jdbc:h2:tcp://" : "jdbc:" + type + "://") + table.getDbHost() + port
                + "/" + table.getDbName();
        // try-with-resources closes the connection whether or not the insert succeeds.
        try (Connection conn = DriverManager.getConnection(jdbcUrl, table.getDbUser(), table.getDbPassword())) {
            DatabaseMetaData meta = conn.getMetaData();
            // With no beans nothing is inserted, but the connection is still opened and the
            // product is reported.
            if (beans != null && !beans.isEmpty()) {
                StringBuilder columns = new StringBuilder();
                StringBuilder values = new StringBuilder();
                for (DataBean bean : beans) {
                    // Field names become column names as given, and deployParams names the table.
                    columns.append(columns.length() > 0 ? ", " : "").append(bean.getName());
                    values.append(values.length() > 0 ? ", ?" : "?");
                }
                try (PreparedStatement insert = conn.prepareStatement("insert into " + table.getDeployParams()
                        + " (" + columns + ") values (" + values + ")")) {
                    for (int i = 0; i < beans.size(); i++) {
                        // JDBC parameters count from 1, so bean i fills placeholder i + 1, in the
                        // same order as the columns.
                        insert.setString(i + 1, beans.get(i).getValue());
                    }
                    insert.executeUpdate();
                }
            }
            // This text becomes the result message on success.
            return meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion();
        }
    }
}
