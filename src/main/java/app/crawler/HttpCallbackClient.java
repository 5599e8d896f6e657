package app.crawler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.caucho.hessian.client.HessianRuntimeException;

/**
 * The {@link CallbackClient} of this program: posts the result as a form to the callback URL over HTTP. A failed
 * post throws the callback's runtime exception, which the caller reports.
 */
public class HttpCallbackClient implements CallbackClient {

    private final AppContext context;

    public HttpCallbackClient(AppContext context) {
        this.context = context;
    }

    @Override
    public String post(Map<String, String> params, String url, boolean flag) {
        HttpRequest request = new HttpRequest(context.getHttpClient());
        request.setUrl(url);
        request.setParams(formParams(params));
        request.setConnectTimeout(context.getConnectTimeout());
        request.setReadTimeout(context.getReadTimeout());
        try {
            return context.getHttpClient().post(request).getBody();
        } catch (IOException e) {
            throw new HessianRuntimeException(e);
        }
    }

    /** The parameters as URL-encoded "name=value" form fields; a String[] value gives one field per element. */
    public static List<String> formParams(Map<String, ?> params) {
        List<String> fields = new ArrayList<String>();
        for (Map.Entry<String, ?> param : params.entrySet()) {
            Object value = param.getValue();
            for (Object v : value instanceof Object[] ? (Object[]) value : new Object[] {value}) {
                if (v != null) {
                    fields.add(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8) + "="
                            + URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }
}
