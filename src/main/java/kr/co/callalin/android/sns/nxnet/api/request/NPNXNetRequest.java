/*
 * Provides the base for API calls that send form or query parameters and hand a single
 * NPNXNetResult to a listener. exec asks the subclass hook onPreExec whether to proceed, then
 * builds an NXHttpURLRequest with this object as its delegate and copies the arguments and headers
 * maps into it. The delegate callbacks route a 200 response to processSuccess, any other status to
 * processFail, and transport exceptions to onError, which re-sends or gives up. Each of these
 * paths ends in onPostExec, so the listener runs on whichever thread delivers the callback.
 * retryConnectionCount and the two maps persist across attempts on the same object.
 */
package kr.co.callalin.android.sns.nxnet.api.request;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import kr.co.callalin.android.sns.nxnet.api.result.NPNXNetErrorResult;
import kr.co.callalin.android.sns.nxnet.api.result.NPNXNetResult;
import kr.co.callalin.android.sns.nxnet.session.NPNXNetSession;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.network.NXHttpURLRequest;
import kr.co.callalin.mdev.network.NXHttpURLRequestDelegate;
import kr.co.callalin.mdev.network.NXHttpURLRequestResult;

public abstract class NPNXNetRequest implements NXHttpURLRequestDelegate {
    /**
     * error_code 0 means success; processSuccess also produces it for a 200 response with an empty
     * body.
     */
    public static final int CODE_SUCCESS = 0;                            // 0 정상 처리

    /**
     * The 94xxx block is the target of getNXNetErrorCode; server codes with no entry there are
     * returned unchanged, so error_code can also hold raw server values.
     */
    public static final int CODE_NXNET_AUTH_FAIL = 94001; // 인증에 실패하였습니다.
    public static final int CODE_NXNET_INVALID_METHOD = 94002; // 지원하는 HTTP Method가 아닙니다.
    public static final int CODE_NXNET_INVALID_ACCESS = 94003;
    public static final int CODE_NXNET_INVALID_ENDPOINT = 94003; // 지원하는 URL이 아닙니다.
    public static final int CODE_NXNET_INVALID_JSON_FORMAT = 94004; // JSON 응답 형태가 아닙니다.
    public static final int CODE_NXNET_INVALID_OR_MISSING_PARAMETER = 94005; // 필수 파라미터가 누락되었거나 비정상적입니다.
    public static final int CODE_NXNET_INVALID_ACCESS_IP = 94006; // 인증에 실패하였습니다.
    public static final int CODE_NXNET_INVALID_USER_ID = 94007; // 사용자를 올바르게 지정하지 않았습니다.
    public static final int CODE_NXNET_INVALID_CLIENTID_OR_SECRET_KEY = 94008; // 잘못된 clientID 또는 secretKey가 전달되었습니다.
    public static final int CODE_NXNET_INVALID_REQUEST_HEADER = 94009; // 잘못된 요청 헤더 정보입니다.
    public static final int CODE_NXNET_TOKEN_REQUIRED = 94010; // AccessToken 이 필요한 컨텐츠 입니다.
    public static final int CODE_NXNET_INVALID_ACCESS_TOKEN = 94011; // AccessToken 이 유효하지 않습니다.
    public static final int CODE_NXNET_SCOPE_RESTRICTION = 94012; // Scope 제한
    public static final int CODE_NXNET_ACCESS_LEVEL_RESTRICTION = 94013; // Level 제한
    public static final int CODE_NXNET_INVALID_TICKET = 94014; // 티켓 정보가 유효하지 않습니다.
    public static final int CODE_NXNET_SERVER_OR_SYSTEM_ERROR = 94015; // 시스템 오류가 있습니다.
    public static final int CODE_NXNET_EMAIL_VERIFICATION_REQUIRED = 94016; // 이메일 인증이 필요합니다.
    public static final int CODE_NXNET_EXPIRE_ACCESS_TOKEN = 94017; // Access Token 이 만료 되었습니다.
    public static final int CODE_NXNET_ALREADY_LOGGED_IN_DIFFERENT_IP = 94018; // 다른 Ip로 이미 로그인 되어 있습니다.
    public static final int CODE_NXNET_UNKNOWN = 94019; // 알 수 없는 내부 오류
    public static final int CODE_NXNET_INVALID_REFRESH_TOKEN = 94020; // 잘못된 Refresh Token 입니다. refresh Token을 다시 발급 받아야 합니다.
    public static final int CODE_NXNET_NOT_CONNECT = 94021; // 접속을 하지 않았습니다. ( session 정보를 가지고 있지 않습니다. )
    public static final int CODE_NXNET_USER_CANCELED = 94022; // 사용자가 취소하였습니다.

    /**
     * The 10xxx codes are produced on the client side: onError picks among the network codes, and
     * both parse-failure paths use CODE_PARSE_ERR2.
     */
    public static final int CODE_INVALID_NETWORK = 10004;
    public static final int CODE_INVALID_ARGS = 10005;
    public static final int CODE_NETWORK_CANCELED = 10007;
    public static final int CODE_NETWORK_TIMEOUT = 10008;
    public static final int CODE_NETWORK_UNAVAILABLE = 10009;
    public static final int CODE_NETWORK_CONNECTION_LOST = 10010;
    public static final int CODE_PARSE_ERR1 = 10001;
    public static final int CODE_PARSE_ERR2 = 10002;
    public static final int CODE_PARSE_ERR3 = 10003;
    public static final int CODE_PARSE_ERR4 = 10016;
    /**
     * Counts re-sends after transport errors; onError raises it before each retry and resets it to
     * 0 only when it gives up, so a request that succeeds after retries keeps its count.
     */
    public int retryConnectionCount = 0;
    /**
     * Replaced by exec on every attempt, retries included.
     */
    protected NXHttpURLRequest urlRequest;
    /**
     * Form parameters copied into each new urlRequest by exec; adding the same name twice keeps
     * only the last value.
     */
    protected HashMap<String, String> arguments;
    /**
     * POST by default, which also makes exec add a form-urlencoded Content-Type; the enum
     * constant's name is passed as the method string.
     */
    protected HttpMethod httpMethod = HttpMethod.POST;
    protected HashMap<String, String> headers;
    /**
     * Supplies the URL and a code; the code doubles as requestTag on error results.
     */
    protected NPNXNetRequestType requestType;
    protected NPNXNetRequestListener listener;
    protected Context context;
    protected NPNXNetSession nxNetSession;

    /**
     * Starts with empty parameter and header maps, which subclasses fill through addParam and
     * addHeader before exec copies them.
     */
    public NPNXNetRequest(final Context context, final NPNXNetRequestType requestType, final NPNXNetSession nxNetSession) {
        this.requestType = requestType;
        this.arguments = new HashMap();
        this.headers = new HashMap();
        this.context = context;
        this.nxNetSession = nxNetSession;
    }

    public void setListener(NPNXNetRequestListener listener) {
        this.listener = listener;
    }

    protected void addParam(String argumentName, String argumentValue) {
        arguments.put(argumentName, argumentValue);
    }

    protected void addHeader(String headerName, String headerValue) {
        headers.put(headerName, headerValue);
    }

    /**
     * Every result path ends here; with no listener set, the result is dropped.
     */
    protected void onPostExec(final NPNXNetResult result) {
        if (listener != null)
            listener.onComplete(result);
    }

    protected void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Because NPNXNetResult has a no-argument constructor that Gson uses, a body without
     * error_code reads as 0 (success), and unknown JSON fields are ignored.
     */
    public NPNXNetResult makeResult(String resultString) {
        return new Gson().fromJson(resultString, NPNXNetResult.class);
    }

    public NPNXNetResult makeDefaultResult(int errorCode, String errorMessage, String errorDescription) {
        return new NPNXNetResult(errorCode, errorMessage, errorDescription);
    }

    /**
     * The two-argument form also copies the message into the description.
     */
    public NPNXNetResult makeDefaultResult(int errorCode, String errorMessage) {
        return new NPNXNetResult(errorCode, errorMessage);
    }

    /**
     * Starts a new thread on each call, so exec and its network work run off the caller's thread.
     */
    public void execAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                exec();
            }
        });
        thread.start();
    }

    public void exec() {
        // When the subclass returns false, nothing is sent and no listener callback fires.
        boolean ready = onPreExec();
        if (ready) {
            // A new request object is built on every attempt, so retries send the current contents
            // of arguments and headers.
            urlRequest = new NXHttpURLRequest(httpMethod.name(), this, requestType.getURL(), requestType.getCode());

            if (httpMethod == HttpMethod.POST) {
                urlRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
            }
            urlRequest.setHeader("charset", "utf-8");

            // Caller headers are set after Content-Type and charset.
            if (headers != null && headers.size() > 0) {
                Set<String> keys = headers.keySet();
                Iterator<String> iterator = keys.iterator();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = headers.get(key);
                    urlRequest.setHeader(key, value);
                }
            }

            // HashMap iteration order is unspecified, so parameters reach addParameter in no fixed
            // order.
            if (arguments != null && arguments.size() > 0) {
                Set<String> keys = arguments.keySet();
                Iterator<String> iterator = keys.iterator();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = arguments.get(key);
                    urlRequest.addParameter(key, value);
                }
            }
            // The outcome arrives later through onComplete or onError.
            urlRequest.exec();
        }
    }

    /**
     * Handles exactly HTTP 200. A non-empty body is parsed by makeResult. If parsing throws, the
     * result carries CODE_PARSE_ERR2 and the exception text, and only that path sets requestTag.
     */
    private void processSuccess(NXHttpURLRequestResult result) {
        byte[] resultBytes = result.bytes;
        NPNXNetResult nxNetResult;
        if (resultBytes != null && resultBytes.length != 0) {
            try {
                // Decoded with the platform default charset.
                String resultString = new String(resultBytes);
                NXLog.info("result.resultString=" + resultString);
                nxNetResult = makeResult(resultString);
            } catch (Exception e) {
                nxNetResult = makeDefaultResult(CODE_PARSE_ERR2, "", e.toString());
                nxNetResult.requestTag = requestType.getCode();
            }
            onPostExec(nxNetResult);
        } else {
            // A 200 response with an empty or null body is reported as success, with code 0 and
            // empty texts.
            nxNetResult = makeDefaultResult(0, "", "");
            onPostExec(nxNetResult);
        }
    }

    /**
     * Handles every non-200 status by first reading the body as an error envelope; a body without
     * an error object is parsed as an ordinary result instead.
     */
    private void processFail(NXHttpURLRequestResult result) {
        byte[] resultBytes = result.bytes;
        NPNXNetResult nxNetResult;
        if (resultBytes != null && resultBytes.length != 0) {
            try {
                String resultString = new String(resultBytes);
                NXLog.info("result.resultString=" + resultString);
                NPNXNetErrorResult errorResult = new Gson().fromJson(resultString, NPNXNetErrorResult.class);
                // For example, a body whose error has code 52 becomes error_code 94011, with the
                // server message filling both the message and the description.
                if (errorResult.error != null) {
                    nxNetResult = makeDefaultResult(getNXNetErrorCode(errorResult.error.code),
                            errorResult.error.message, errorResult.error.message);
                } else {
                    nxNetResult = makeResult(resultString);
                }
            } catch (Exception e) {
                nxNetResult = makeDefaultResult(CODE_PARSE_ERR2, "", e.toString());
                nxNetResult.requestTag = requestType.getCode();
            }
            onPostExec(nxNetResult);
        } else {
            // With no body, the status goes into the message; for example, a 404 gives error_code
            // 10004 and the message HTTP STATUS 404.
            nxNetResult = makeDefaultResult(CODE_INVALID_NETWORK, "HTTP STATUS " + result.httpStatus, "");
            onPostExec(nxNetResult);
        }
    }

    @Override
    public void onComplete(NXHttpURLRequestResult result) {
        // Only exactly 200 counts as success; other 2xx statuses such as 201 or 204 go to
        // processFail.
        if (result.httpStatus == HttpsURLConnection.HTTP_OK) {
            processSuccess(result);
        } else {
            processFail(result);
        }
    }

    @Override
    public void onDataReceive(byte[] bytes, int totalSize, int currentSize) {

    }

    /**
     * Classifies the failure by searching the exception message for exception class names, then
     * either re-sends or reports.
     */
    @Override
    public void onError(Exception e) {
        int errorCode;
        // An exception without a message reads as "null" and falls to CODE_INVALID_NETWORK.
        String message = String.valueOf(e.getMessage());
        if (message.contains("TimeoutException")) {
            errorCode = CODE_NETWORK_TIMEOUT;
        } else if (message.contains("UnknownHostException")) {
            errorCode = CODE_NETWORK_UNAVAILABLE;
        } else if (message.contains("ConnectException") || message.contains("SSLException")) {
            errorCode = CODE_NETWORK_CONNECTION_LOST;
        } else {
            errorCode = CODE_INVALID_NETWORK;
        }

        // Every code chosen above is in the retry group, so the default branch is reached only by
        // falling through once retries run out.
        switch (errorCode) {
            case CODE_INVALID_NETWORK:
            case CODE_NETWORK_CANCELED:
            case CODE_NETWORK_TIMEOUT: // 타임 아웃에 의해 취소된 경우
            case CODE_NETWORK_UNAVAILABLE: // 잘못된 Server address로 인해 실패한 경우
            case CODE_NETWORK_CONNECTION_LOST:
                // Re-sends up to three times, so four attempts in all; the count is raised before
                // exec runs, so a synchronous failure inside exec sees the new count.
                if (retryConnectionCount < 3) {
                    retryConnectionCount++;
                    exec();
                    break;
                }
                // retries exhausted: fall through and report the error
            default: {
                // Reset so that a later exec on this object starts with a full retry budget.
                retryConnectionCount = 0;
                // Reports the exception's toString as the message with an empty description,
                // tagged with the request code.
                NPNXNetResult result = makeDefaultResult(errorCode, e.toString(), "");
                result.requestTag = requestType.getCode();
                onPostExec(result);
                break;
            }
        }
    }

    /**
     * Called at the start of every exec, retries included; the maps persist across attempts, so
     * re-adding a name replaces its earlier value.
     */
    public abstract boolean onPreExec();

    /**
     * Maps a server error code onto the 94xxx set. Some pairs share a target (2 and 3, 5 and 6, 22
     * and 25, 993 and 999), and unlisted codes are returned unchanged; for example, 52 gives 94011
     * while 40 stays 40.
     */
    public static int getNXNetErrorCode(int platformErrorCode) {
        int nxnetErorCode;
        switch (platformErrorCode) {
            case 0:
                nxnetErorCode = CODE_NXNET_AUTH_FAIL;
                break;
            case 1:
                nxnetErorCode = CODE_NXNET_INVALID_METHOD;
                break;
            case 2:
            case 3:
                nxnetErorCode = CODE_NXNET_INVALID_ENDPOINT;
                break;
            case 4:
                nxnetErorCode = CODE_NXNET_INVALID_JSON_FORMAT;
                break;
            case 5:
            case 6:
                nxnetErorCode = CODE_NXNET_INVALID_OR_MISSING_PARAMETER;
                break;
            case 7:
                nxnetErorCode = CODE_NXNET_INVALID_ACCESS_IP;
                break;
            case 21:
                nxnetErorCode = CODE_NXNET_INVALID_USER_ID;
                break;
            case 22:
            case 25:
                nxnetErorCode = CODE_NXNET_INVALID_CLIENTID_OR_SECRET_KEY;
                break;
            case 27:
                nxnetErorCode = CODE_NXNET_INVALID_REQUEST_HEADER;
                break;
            case 51:
                nxnetErorCode = CODE_NXNET_TOKEN_REQUIRED;
                break;
            case 52:
                nxnetErorCode = CODE_NXNET_INVALID_ACCESS_TOKEN;
                break;
            case 53:
                nxnetErorCode = CODE_NXNET_SCOPE_RESTRICTION;
                break;
            case 54:
                nxnetErorCode = CODE_NXNET_ACCESS_LEVEL_RESTRICTION;
                break;
            case 55:
                nxnetErorCode = CODE_NXNET_INVALID_TICKET;
                break;
            case 993:
            case 999:
                nxnetErorCode = CODE_NXNET_SERVER_OR_SYSTEM_ERROR;
                break;
            case 1501:
                nxnetErorCode = CODE_NXNET_EMAIL_VERIFICATION_REQUIRED;
                break;
            case 1550:
                nxnetErorCode = CODE_NXNET_EXPIRE_ACCESS_TOKEN;
                break;
            case 1570:
                nxnetErorCode = CODE_NXNET_ALREADY_LOGGED_IN_DIFFERENT_IP;
                break;
            case 1599:
                nxnetErorCode = CODE_NXNET_UNKNOWN;
                break;

            // Unlisted server codes pass through as they are.
            default:
                nxnetErorCode = platformErrorCode;
                break;
        }

        return nxnetErorCode;
    }
}
