/*
 * Writes each Date as a JSON string in the pattern FORMAT, which JsonDateDeserializer uses to read
 * it back.
 */
package optimus.webframework.core.json;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Writes a date as text in the format JsonDateDeserializer reads.
 */
public class JsonDateSerializer extends JsonSerializer<Date> {

	/**
	 * Milliseconds and a numeric zone offset such as +0100 keep the instant exact whatever zone
	 * reads it.
	 */
	static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	@Override
	public void serialize(Date date, JsonGenerator generator, SerializerProvider provider) throws IOException {
		// A new formatter for each call, since SimpleDateFormat is not thread-safe.
		generator.writeString(new SimpleDateFormat(FORMAT).format(date));
	}

}
