package app.crawler;

import java.io.IOException;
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
        // The map becomes the "name=value" list that HttpClient encodes as the form body.
        request.setParams(CookieListUtils.formParams(params));
        request.setConnectTimeout(context.getConnectTimeout());
        request.setReadTimeout(context.getReadTimeout());
        try {
            // Error statuses surface here as IOException, since HttpClient reads the body of the
            // response.
            return context.getHttpClient().post(request).getBody();
        } catch (IOException e) {
            // The IOException is wrapped because the interface method declares no checked
            // exceptions.
            throw new HessianRuntimeException(e);
        }
    }
}
