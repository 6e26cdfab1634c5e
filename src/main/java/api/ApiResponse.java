package api;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Wraps a raw response with either a typed body or a raw error body; the constructor checks
 * nothing, so only success() enforces that the two agree.
 */
public final class ApiResponse<T> {

    /**
     * The raw response.
     */
    public final Response rawResponse;

    /**
     * The response body of a {@linkplain #isSuccessful() successful} response.
     */
    public final T body;

    /**
     * The raw response body; {@code null} for a {@linkplain #isSuccessful() successful} response.
     */
    public final ResponseBody errorBody;

    public ApiResponse(Response rawResponse, T body, ResponseBody errorBody) {
        this.rawResponse = rawResponse;
        this.body = body;
        this.errorBody = errorBody;
    }

    public static <T> ApiResponse<T> success(T body, Response rawResponse) {
        // Rejects an unsuccessful raw response so a success result never carries a failed status.
        if (!rawResponse.isSuccessful()) throw new IllegalArgumentException("rawResponse must be successful response");
        return new ApiResponse<>(rawResponse, body, null);
    }

    /**
     * Returns {@code true} if the raw response was successful.
     */
    public boolean isSuccessful() {
        return rawResponse.isSuccessful();
    }

    @Override
    public String toString() {
        return rawResponse.toString();
    }
}
