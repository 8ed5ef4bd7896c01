package optimus.webframework.core.json;

import java.util.List;

/**
 * One page of rows and the total number of rows that match.
 */
public class DataSourceResponse {

	private final List<?> data;
	private final long total;

	public DataSourceResponse(List<?> data, long total) {
		this.data = data;
		this.total = total;
	}

	public List<?> getData() {
		return data;
	}

	public long getTotal() {
		return total;
	}

}
