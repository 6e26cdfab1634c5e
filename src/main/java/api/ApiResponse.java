package api;

import p9.g0_2;
import p9.i0_2;

/**
 * Wraps a raw response with either a typed body or a raw error body; the constructor checks
 * nothing, so only success() enforces that the two agree.
 */
public final class ApiResponse<T> {

    /**
     * The raw response.
     */
    public final g0_2 rawResponse;

    /**
     * The response body of a {@linkplain #isSuccessful() successful} response.
     */
    public final T body;

    /**
     * The raw response body; {@code null} for a {@linkplain #isSuccessful() successful} response.
     */
    public final i0_2 errorBody;

    public ApiResponse(g0_2 rawResponse, T body, i0_2 errorBody) {
        this.rawResponse = rawResponse;
        this.body = body;
        this.errorBody = errorBody;
    }

    public static <T> ApiResponse<T> success(T body, g0_2 rawResponse) {
        // Rejects an unsuccessful raw response so a success result never carries a failed status.
        if (!rawResponse.q()) throw new IllegalArgumentException("rawResponse must be successful response");
        return new ApiResponse<>(rawResponse, body, null);
    }

    /**
     * Returns {@code true} if the raw response was successful.
     */
    public boolean isSuccessful() {
        return rawResponse.q();
    }

    @Override
    public String toString() {
        return rawResponse.toString();
    }
}
