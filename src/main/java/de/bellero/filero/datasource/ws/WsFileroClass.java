/*
 * Builds the description of one FILERO class from a JSON object: its name, its captions by locale,
 * and its attributes in the order the JSON array lists them. An attribute whose type string equals
 * the text of the stream type becomes a stream attribute, which also reads a binaryStream flag;
 * every other attribute is a plain one. Each attribute resolves its type name against the nine
 * known data types and fails on any other. Caption and screen info lookups pass the locale map and
 * the caller's preferred locales to the shared translation helper.
 */
package de.bellero.filero.datasource.ws;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroStream;
import de.bellero.filero.datasource.impl.AbstractFileroClass;
import de.bellero.filero.datasource.impl.FileroI10nUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A FILERO class as the web service describes it; captions and screen infos map locales to texts.
 */
final class WsFileroClass extends AbstractFileroClass {

	/** Every data type, so that the types the web service names can be found. */
	static final List<FileroDataType<?>> DATA_TYPES = List.of(FileroDataType.STRING, FileroDataType.INTEGER,
			FileroDataType.DECIMAL, FileroDataType.BOOLEAN, FileroDataType.DATE, FileroDataType.TIME,
			FileroDataType.REFERENCE, FileroDataType.STREAM, FileroDataType.ID_GENERATOR);

	private final String name;
	private final Map<Locale, String> captions;
	private final List<Attribute<?>> attributes = new ArrayList<>();

	/**
	 * A missing name, captions or attributes key makes Gson return null here, so construction
	 * fails with a NullPointerException.
	 */
	WsFileroClass(JsonObject json) {
		name = json.get("name").getAsString();
		captions = WebServiceFileroConnection.byLocale(json.getAsJsonObject("captions"));
		// Attributes keep their JSON order, which is the order getAttributes returns and
		// getAttribute searches.
		for (JsonElement element : json.getAsJsonArray("attributes")) {
			JsonObject attribute = element.getAsJsonObject();
			// Choosing the subclass by the raw type string means only stream attributes need the
			// binaryStream key.
			attributes.add(attribute.get("type").getAsString().equals(FileroDataType.STREAM.toString())
					? new WsStreamAttribute(attribute) : new WsAttribute<>(attribute));
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getCaption(Locale... preferredLocales) {
		return FileroI10nUtils.getTranslation(captions, preferredLocales);
	}

	/**
	 * A linear search by exact, case-sensitive name: the first match wins, and an unknown name
	 * gives null rather than an exception.
	 */
	@Override
	public Attribute<?> getAttribute(String attributeName) {
		for (Attribute<?> attribute : attributes) {
			if (attribute.getName().equals(attributeName)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public List<Attribute<?>> getAttributes() {
		// A read-only view; the list is only filled in the constructor, so it does not change
		// afterwards.
		return Collections.unmodifiableList(attributes);
	}

	/**
	 * Not static, so getFileroClassName can read the name of the enclosing class.
	 */
	private class WsAttribute<T> extends AbstractAttribute<T> {

		private final String name;
		private final FileroDataType<?> type;
		private final boolean multivalued;
		private final boolean required;
		private final Map<Locale, String> captions;
		private final Map<Locale, String> screenInfos;

		WsAttribute(JsonObject json) {
			name = json.get("name").getAsString();
			String typeName = json.get("type").getAsString();
			// Compares the wire name with each type's toString; for example "STREAM" would only
			// match if that is the stream type's text, and an unmatched name throws
			// IllegalArgumentException.
			type = DATA_TYPES.stream().filter(t -> t.toString().equals(typeName)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Unknown data type " + typeName));
			multivalued = json.get("multivalued").getAsBoolean();
			required = json.get("required").getAsBoolean();
			captions = WebServiceFileroConnection.byLocale(json.getAsJsonObject("captions"));
			screenInfos = WebServiceFileroConnection.byLocale(json.getAsJsonObject("screenInfos"));
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public FileroDataType<?> getType() {
			return type;
		}

		@Override
		public boolean isMultivalued() {
			return multivalued;
		}

		@Override
		public String getFileroClassName() {
			return WsFileroClass.this.name;
		}

		@Override
		public String getCaption(Locale... preferredLocales) {
			return FileroI10nUtils.getTranslation(captions, preferredLocales);
		}

		@Override
		public String getScreenInfo(Locale... preferredLocales) {
			return FileroI10nUtils.getTranslation(screenInfos, preferredLocales);
		}

		@Override
		public boolean isRequired() {
			return required;
		}

	}

	private final class WsStreamAttribute extends WsAttribute<FileroStream> implements StreamAttribute {

		private final boolean binaryStream;

		WsStreamAttribute(JsonObject json) {
			super(json);
			binaryStream = json.get("binaryStream").getAsBoolean();
		}

		@Override
		public boolean isBinaryStream() {
			return binaryStream;
		}

	}

}
