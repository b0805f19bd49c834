package app.widget.config;

import app.widget.UiSupport;
import app.widget.config.types.Adapter;
import app.widget.config.types.DataRef;
import app.widget.config.types.Decoder;
import app.widget.config.types.Mapper;
import app.widget.config.types.Serializer;
import app.widget.text.format.Formatter;

public class Constants {

	/**
	 * These final fields are always null; only dataRef can be assigned later.
	 */
	public static final Object placeholder = null;
	public static DataRef dataRef;

	public static final Adapter adapter = null;

	public static final Decoder decoder = null;
	public static final Formatter formatter = null;

	public static final Converter converter = null;

	public static final Validator validator = null;

	public static final Resolver resolver = null;

	public static final Serializer serializer = null;

	public static final TimeZoneHolder parser = null;

	public static final Mapper mapper = null;

	/**
	 * Copied once at class initialization; later changes to UiSupport.scale are not seen here.
	 */
	public static final float scale = UiSupport.scale;

}
