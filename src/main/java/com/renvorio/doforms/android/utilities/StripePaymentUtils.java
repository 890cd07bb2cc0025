/*
 * Builds Stripe checkout request bodies from form answers, and writes stored checkout statuses
 * back into saved form instance files. A Config parsed from JSON holds the form field paths, and
 * FIELD_MAPPINGS ties each Stripe field name to a group and key within them. resolveValue looks up
 * that path and asks a Resolver for the answer relative to an anchor reference.
 * buildCheckoutRequest does this for every field, using parseAmount for numbers, and throws
 * InputException naming the field and reference. updatePaymentStatus reads checkout rows for an
 * instance file, picks one status per checkout id with choosePaymentStatus and rewrites the
 * matching elements through replacePaymentStatusTags, while the other helpers encrypt or encode
 * customer values, clear cs_ ids from a tree and split long log messages.
 */
package com.renvorio.doforms.android.utilities;

import java.util.List;
import android.util.Log;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Helpers for Stripe payments: checkout request building, Stripe field path resolution,
 * encryption of sensitive values and payment status updates in saved instance XML.
 */
public abstract class StripePaymentUtils {

	/** Stripe ISO codes with no minor units (e.g. thousands of yen) vs 2-decimal currencies. */
	public static final HashSet<String> ZERO_DECIMAL_CURRENCIES = new HashSet<String>(Arrays.asList(new String[]{
		"BIF", "CLP", "DJF", "GNF", "JPY", "KMF", "KRW", "MGA",
		"PYG", "RWF", "VND", "VUV", "XAF", "XOF", "XPF"}));

	/**
	 * Maps each Stripe field name to a group and a key under the config's sendToStripe object; the
	 * LinkedHashMap keeps insertion order.
	 */
	public static final LinkedHashMap<String, String[]> FIELD_MAPPINGS = new LinkedHashMap<String, String[]>();
	/**
	 * Matches a tag such as [stripeField=a,b] and captures the comma-separated names made of
	 * letters, digits and underscores.
	 */
	public static final Pattern FIELD_TAG;
	/**
	 * Matches a tag such as [stripeLine=3] and captures its digits.
	 */
	public static final Pattern LINE_TAG;
	/** Paths in the request body whose values are encoded before the body is logged. */
	public static final String[][] CUSTOMER_PATHS;
	/**
	 * Key names whose non-empty string values transformValues encrypts at any depth; both
	 * postal_code and postalCode are listed.
	 */
	public static final HashSet<String> SENSITIVE_FIELDS;

	static {
		FIELD_MAPPINGS.put("stripeCustomerEmail", new String[]{ "customerContact", "email" });
		FIELD_MAPPINGS.put("stripeCustomerName", new String[]{ "customerContact", "name" });
		FIELD_MAPPINGS.put("stripeCustomerPhone", new String[]{ "customerContact", "phone" });
		FIELD_MAPPINGS.put("stripeCustomerAddressLine1", new String[]{ "customerAddress", "line1" });
		FIELD_MAPPINGS.put("stripeCustomerAddressLine2", new String[]{ "customerAddress", "line2" });
		FIELD_MAPPINGS.put("stripeCustomerAddressCity", new String[]{ "customerAddress", "city" });
		FIELD_MAPPINGS.put("stripeCustomerAddressState", new String[]{ "customerAddress", "state" });
		FIELD_MAPPINGS.put("stripeCustomerAddressPostalCode", new String[]{ "customerAddress", "postalCode" });
		FIELD_MAPPINGS.put("stripeCustomerAddressCountry", new String[]{ "customerAddress", "country" });
		FIELD_MAPPINGS.put("stripeCustomerTaxIdType", new String[]{ "customerTaxId", "type" });
		FIELD_MAPPINGS.put("stripeCustomerTaxIdValue", new String[]{ "customerTaxId", "value" });
		FIELD_MAPPINGS.put("stripeProductLookupKey", new String[]{ "products", "lookupKey" });
		FIELD_MAPPINGS.put("stripeProductName", new String[]{ "products", "name" });
		FIELD_MAPPINGS.put("stripeProductDescription", new String[]{ "products", "description" });
		FIELD_MAPPINGS.put("stripeProductQuantity", new String[]{ "products", "quantity" });
		FIELD_MAPPINGS.put("stripeProductUnitPrice", new String[]{ "products", "unitPrice" });
		FIELD_MAPPINGS.put("stripeTaxRateId", new String[]{ "taxRates", "stripeId" });
		FIELD_MAPPINGS.put("stripeTaxRateType", new String[]{ "taxRates", "type" });
		FIELD_MAPPINGS.put("stripeTaxRateCountry", new String[]{ "taxRates", "country" });
		FIELD_MAPPINGS.put("stripeTaxRateState", new String[]{ "taxRates", "state" });
		FIELD_MAPPINGS.put("stripeTaxRateRegion", new String[]{ "taxRates", "regionLabel" });
		FIELD_MAPPINGS.put("stripeTaxRateCalculation", new String[]{ "taxRates", "calculation" });
		FIELD_MAPPINGS.put("stripeTaxRate", new String[]{ "taxRates", "rate" });
		FIELD_MAPPINGS.put("stripeCurrency", new String[]{ "general", "currency" });
		FIELD_MAPPINGS.put("stripeReference", new String[]{ "general", "reference" });
		FIELD_MAPPINGS.put("stripeCardPaymentDescriptor", new String[]{ "general", "cardPaymentDescriptor" });
		FIELD_MAPPINGS.put("stripePromotionCode", new String[]{ "general", "promotionCode" });

		FIELD_TAG = Pattern.compile("\\[stripeField=([A-Za-z0-9_,]+)\\]");
		LINE_TAG = Pattern.compile("\\[stripeLine=(\\d+)\\]");
		CUSTOMER_PATHS = new String[][] {
			new String[]{ "customer", "name" },
			new String[]{ "customer", "email" },
			new String[]{ "customer", "phone" },
			new String[]{ "customer", "address", "line1" },
			new String[]{ "customer", "address", "line2" },
			new String[]{ "customer", "address", "city" },
			new String[]{ "customer", "address", "postalCode" },
			new String[]{ "customer", "taxId", "value" }
		};
		SENSITIVE_FIELDS = new HashSet<String>(java.util.Arrays.asList(new String[]{
			"name", "email", "phone",
			"line1", "line2", "city", "postal_code", "postalCode",
			"customer_email", "individual_name", "business_name"}));
	}

	/**
	 * Render a stored minor-unit amount as plain major units (e.g. 105 with scale 100 -> "1.05", never
	 * in scientific notation), or null when the amount or the scale is unknown.
	 */
	public static String formatMinorUnits(final JSONObject stripe, final String key, final Integer scale) {
		// isNull is true for a missing key as well as a JSON null, so either case gives null here,
		// as does the null scale that getAmountScale returns for a blank currency.
		if (scale == null || stripe == null || stripe.isNull(key) || !stripe.has(key)) {
			return null;
		}
		// divide without a MathContext throws ArithmeticException when the quotient does not
		// terminate; with scale 1 or 100 it always terminates. Example: 1999 with scale 100 gives
		// 19.99.
		final BigDecimal major = BigDecimal.valueOf(stripe.optLong(key)).divide(BigDecimal.valueOf(scale.intValue()));
		// stripTrailingZeros turns 100/100 = 1.00 into 1 and 1000/1 into 1E+3, which toPlainString
		// prints as "1000"; a zero result is printed through a fresh scale-0 zero as "0".
		return (major.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : major.stripTrailingZeros()).toPlainString();
	}

	/**
	 * Replace the element text of every element named in {@code nodeNames} whose {@code cs_} id has a
	 * status in {@code statusById} that differs from the current text. The number of replaced elements
	 * is written to {@code changedOut[0]}.
	 *
	 * It performs a raw textual replacement that never re-serializes the document, so no other data,
	 * attribute or whitespace is altered. Only the matched elements change.
	 */
	public static String replacePaymentStatusTags(final String xml, final LinkedHashSet<String> nodeNames,
			final HashMap<String, String> statusById, final int[] changedOut) {
		// Reset first so the caller sees 0 on every early return, including an empty name set.
		changedOut[0] = 0;
		// With no names the alternation would be empty, so the input is returned unchanged.
		if (nodeNames.isEmpty()) {
			return xml;
		}
		final StringBuilder alt = new StringBuilder();
		for (final String name : nodeNames) {
			if (alt.length() > 0) {
				alt.append('|');
			}
			// Names are quoted so regex metacharacters in a node name match literally.
			alt.append(Pattern.quote(name));
		}
		// Groups: 1 node name, 2 attrs (contains id="cs_..."), 3 quote, 4 id, 5 closing marker
		// (/> or >text</name>), 6 current text. Handles self-closing elements and both quote styles.
		final Pattern p = Pattern.compile(
				"<(" + alt + ")((?:\\s[^<>]*?)?\\sid\\s*=\\s*([\"'])(cs_[^\"'<>]*)\\3[^<>]*?)(/>|>([^<]*)</\\1\\s*>)");
		// Group 2 must begin with whitespace before id, so a name only matches as a whole tag
		// name: pay matches <pay id=...> but not <payment id=...>. Elements whose id lacks the cs_
		// prefix, or whose content holds a child element, never match.
		final Matcher m = p.matcher(xml);
		final StringBuffer out = new StringBuffer();
		// appendReplacement copies the unmatched text before each edited match, so skipped matches
		// stay verbatim as part of the next copied stretch.
		while (m.find()) {
			final String checkoutId = m.group(4);
			final String newStatus = statusById.get(checkoutId);
			// A self-closing element has no group 6 and counts as empty text, so any non-empty new
			// status replaces it.
			final String currentStatus = m.group(6) == null ? "" : m.group(6);
			// Empty or unknown statuses are never written, and an unchanged status is not counted,
			// so changedOut counts real edits only.
			if (newStatus == null || newStatus.length() == 0 || newStatus.equals(currentStatus)) {
				continue;
			}
			// The rebuilt tag keeps the original attribute text but always uses the open/close
			// form: <pay id="cs_1"/> with status paid becomes <pay id="cs_1">paid</pay>.
			final String replacement = "<" + m.group(1) + m.group(2) + ">" + newStatus + "</" + m.group(1) + ">";
			// quoteReplacement keeps $ and backslash in a status from being read as group
			// references.
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
			changedOut[0]++;
		}
		// With no edit the original string is returned and the partly built buffer is dropped.
		if (changedOut[0] == 0) {
			return xml;
		}
		// appendTail adds everything after the last edited match, including any later unchanged
		// matches.
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Build the checkout request body from the configured Stripe fields. Each relevant product line
	 * with any value is added, and its reference is appended to {@code lineRefs}.
	 */
	public static JSONObject buildCheckoutRequest(final Config config,
			final Resolver resolver, final TreeReference anchor, final String formKey,
			final String dataName, final String mobileUnitKey, final ArrayList lineRefs)
			throws InputException, JSONException {
		// The currency is trimmed and uppercased with a fixed locale, so "usd " becomes "USD" both
		// in the body and in the scale check below.
		final String currency = resolveValue(config, resolver, "stripeCurrency", anchor).trim().toUpperCase(Locale.US);
		if (formKey == null || formKey.length() == 0) {
			throw new InputException("Form key is required.");
		}
		final JSONObject body = new JSONObject();
		body.put("formKey", formKey);
		body.put("dataName", dataName);
		putIfPresent(body, "mobileUnitKey", mobileUnitKey);
		body.put("currency", currency);
		putIfPresent(body, "reference", resolveValue(config, resolver, "stripeReference", anchor));
		putIfPresent(body, "statementDescriptor", resolveValue(config, resolver, "stripeCardPaymentDescriptor", anchor));
		final String deliverBy;
		// config.deliver falls back to Email when it is unset; any value other than the three
		// labels falls through to qr.
		if ("Email".equals(config.deliver)) {
			deliverBy = "email";
		} else if ("Manual".equals(config.deliver)) {
			deliverBy = "manual";
		} else if ("On device".equals(config.deliver)) {
			deliverBy = "ondevice";
		} else {
			deliverBy = "qr";
		}
		body.put("deliverBy", deliverBy);
		body.put("isLive", config.isLive);

		final JSONObject customer = new JSONObject();
		final String customerEmail = resolveValue(config, resolver, "stripeCustomerEmail", anchor);
		putIfPresent(customer, "email", customerEmail);
		putIfPresent(customer, "name", resolveValue(config, resolver, "stripeCustomerName", anchor));
		putIfPresent(customer, "phone", resolveValue(config, resolver, "stripeCustomerPhone", anchor));
		// A blank email is rejected only when the link is to be sent by email.
		if ("email".equals(deliverBy) && customerEmail.trim().length() == 0) {
			throw new InputException("%s is required.", "stripeCustomerEmail", anchor);
		}
		final JSONObject address = new JSONObject();
		final String[][] addressFields = {
			{ "line1", "stripeCustomerAddressLine1" },
			{ "line2", "stripeCustomerAddressLine2" },
			{ "city", "stripeCustomerAddressCity" },
			{ "state", "stripeCustomerAddressState" },
			{ "postalCode", "stripeCustomerAddressPostalCode" },
			{ "country", "stripeCustomerAddressCountry" }
		};
		for (final String[] field : addressFields) {
			putIfPresent(address, field[0], resolveValue(config, resolver, field[1], anchor));
		}
		// The address object is attached only when at least one of its parts was non-blank.
		if (address.length() > 0) {
			customer.put("address", address);
		}
		final String taxIdValue = resolveValue(config, resolver, "stripeCustomerTaxIdValue", anchor);
		// The tax id type is sent only together with a non-blank value.
		if (taxIdValue.trim().length() > 0) {
			final JSONObject taxId = new JSONObject();
			putIfPresent(taxId, "type", resolveValue(config, resolver, "stripeCustomerTaxIdType", anchor));
			taxId.put("value", taxIdValue);
			customer.put("taxId", taxId);
		}
		body.put("customer", customer);

		final String promotionCode = resolveValue(config, resolver, "stripePromotionCode", anchor);
		if (promotionCode.trim().length() > 0) {
			body.put("promotionCode", new JSONObject().put("code", promotionCode));
		}

		final JSONArray lines = new JSONArray();
		// Amounts are sent in minor units, with scale 100 for most currencies and 1 for
		// zero-decimal ones; a blank currency also gets 100 here, whereas getAmountScale returns
		// null for it.
		final int scale = currency == null || !ZERO_DECIMAL_CURRENCIES.contains(currency.toUpperCase(Locale.US)) ? 100 : 1;
		// Each reference that the quantity path expands to under the anchor is one candidate
		// product line, and the other product fields are read relative to that line.
		for (final TreeReference lineRef : resolver.expand(resolveFieldPath(config, "stripeProductQuantity"), anchor)) {
			// Lines the form marks as not relevant are skipped before any validation.
			if (!resolver.isRelevant(lineRef)) {
				continue;
			}
			final String quantityText = resolveValue(config, resolver, "stripeProductQuantity", lineRef);
			final String lookupKey = resolveValue(config, resolver, "stripeProductLookupKey", lineRef);
			final String productName = resolveValue(config, resolver, "stripeProductName", lineRef);
			final String description = resolveValue(config, resolver, "stripeProductDescription", lineRef);
			final String unitPrice = resolveValue(config, resolver, "stripeProductUnitPrice", lineRef);
			// skip lines with no values at all
			if ((quantityText + lookupKey + productName + description + unitPrice).trim().length() == 0) {
				continue;
			}
			// A quantity must be whole and at least 1: "2.0" strips to 2 and passes, while "1.5"
			// keeps scale 1 and "0" is below 1, so both throw.
			final BigDecimal quantity = parseAmount(quantityText, "stripeProductQuantity", lineRef);
			if (quantity.compareTo(BigDecimal.ONE) < 0 || (quantity.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0)
					: quantity.stripTrailingZeros()).scale() > 0) {
				throw new InputException("%s must be a positive integer.", "stripeProductQuantity",
						lineRef);
			}
			final JSONObject price = new JSONObject();
			price.put("currency", currency);
			// A lookup key selects an existing price, so name, description and unit price are not
			// sent with it; without a key a product name is required.
			if (lookupKey.trim().length() > 0) {
				price.put("lookupKey", lookupKey);
			} else {
				if (productName.trim().length() == 0) {
					throw new InputException("%s is required.", "stripeProductName", lineRef);
				}
				final JSONObject product = new JSONObject();
				product.put("name", productName);
				putIfPresent(product, "description", description);
				price.put("product", product);
				// A unit price of 12.345 USD becomes 1234.5 and rounds HALF_UP to 1235, while 500
				// JPY stays 500.
				price.put("unitPrice",
						parseAmount(unitPrice, "stripeProductUnitPrice", lineRef).multiply(BigDecimal.valueOf(scale))
						.setScale(0, RoundingMode.HALF_UP).longValue());
			}
			final JSONObject line = new JSONObject();
			line.put("quantity", quantity.longValue());
			line.put("price", price);
			lines.put(line);
			// lineRefs grows in step with lines, so lineRefs entry i belongs to lines entry i.
			lineRefs.add(lineRef);
		}
		// Every candidate line was irrelevant or blank, so the request would carry no products.
		if (lines.length() == 0) {
			throw new InputException("At least one product is required. Enter a value in %s.",
					"stripeProductQuantity", anchor);
		}
		body.put("lines", lines);

		final String taxRateId = resolveValue(config, resolver, "stripeTaxRateId", anchor);
		final String taxRate = resolveValue(config, resolver, "stripeTaxRate", anchor);
		// A tax rate id takes precedence; the inline rate fields are read only when it is blank.
		if (taxRateId.trim().length() > 0) {
			body.put("taxRates", new JSONArray().put(new JSONObject().put("id", taxRateId)));
		} else if (taxRate.trim().length() > 0) {
			// Lowercasing lets Inclusive or EXCLUSIVE pass, while any other text, including blank,
			// throws.
			final String calculation = resolveValue(config, resolver, "stripeTaxRateCalculation", anchor).toLowerCase(Locale.US);
			if (!"inclusive".equals(calculation) && !"exclusive".equals(calculation)) {
				throw new InputException("%s must be inclusive or exclusive.",
						"stripeTaxRateCalculation", anchor);
			}
			final JSONObject rate = new JSONObject();
			rate.put("inclusive", "inclusive".equals(calculation));
			// The percentage is sent as the parsed BigDecimal, so "8.25%" becomes 8.25.
			rate.put("percentage", parseAmount(taxRate, "stripeTaxRate", anchor));
			putIfPresent(rate, "displayName", resolveValue(config, resolver, "stripeTaxRateType", anchor));
			putIfPresent(rate, "country", resolveValue(config, resolver, "stripeTaxRateCountry", anchor));
			putIfPresent(rate, "state", resolveValue(config, resolver, "stripeTaxRateState", anchor));
			putIfPresent(rate, "jurisdiction", resolveValue(config, resolver, "stripeTaxRateRegion", anchor));
			body.put("taxRates", new JSONArray().put(rate));
		}
		return body;
	}

	/**
	 * Clear the {@code id} attribute and the answer of every leaf carrying a {@code cs_} id, searching
	 * the whole subtree. Returns the number of cleared leaves.
	 */
	public static int clearStripeIds(final TreeElement parent) {
		// Only leaves are checked; groups are searched recursively and their counts added, so the
		// total covers the whole subtree.
		int cleared = 0;
		for (int i = 0; i < parent.getNumChildren(); i++) {
			final TreeElement child = parent.getChildAt(i);
			if (child.isLeaf()) {
				final String id = child.getAttributeValue(null, "id");
				if (id != null && id.startsWith("cs_")) {
					// Both the id and the answer are cleared, so the leaf keeps neither the
					// checkout id nor its status.
					child.setAttribute(null, "id", null);
					child.setAnswer(null);
					cleared++;
				}
			} else {
				cleared += clearStripeIds(child);
			}
		}
		return cleared;
	}

	/**
	 * Copy Stripe JSON values, encrypting non-empty sensitive string values (and tax id values).
	 */
	public static Object transformValues(Object value, String parentKey, FormTransforms.FormTransformContext transformContext) throws JSONException {
		if (value instanceof JSONObject) {
			final JSONObject object = (JSONObject) value;
			final JSONObject out = new JSONObject();
			final Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				final String key = keys.next();
				final Object child = object.get(key);
				// Tax id values are matched through their parent key, since a key named value is
				// too generic to list in SENSITIVE_FIELDS.
				final boolean isTaxIdValue = "value".equals(key) && ("tax_ids".equals(parentKey) || "taxId".equals(parentKey));
				// Only non-empty strings are encrypted; empty strings, numbers and booleans under
				// a sensitive key are copied, and objects or arrays under it are recursed into.
				if (child instanceof String && ((String) child).length() > 0 && (SENSITIVE_FIELDS.contains(key) || isTaxIdValue)) {
					out.put(key, FormEncryption.encryptDefault((String) child));
				} else {
					out.put(key, transformValues(child, key, transformContext));
				}
			}
			return out;
		}
		if (value instanceof JSONArray) {
			final JSONArray array = (JSONArray) value;
			final JSONArray out = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				// Array elements inherit the array's own key as parent, so objects inside tax_ids
				// have their value field encrypted.
				out.put(transformValues(array.get(i), parentKey, transformContext));
			}
			return out;
		}
		// Strings, numbers, booleans and JSON null are returned unchanged.
		return value;
	}

	/** Config path of a Stripe field, or "" when the field is unknown. */
	public static String resolveFieldPath(final Config config, final String stripeField) {
		// Example: stripeCustomerEmail maps to customerContact and email, so the path is read from
		// sendToStripe.customerContact.email; an unmapped field yields an empty path.
		final String[] parts = FIELD_MAPPINGS.get(stripeField);
		return parts == null ? "" : config.sendPath(parts[0], parts[1]);
	}

	/** True when the path is non-blank and does not start with '/'. */
	public static boolean isUsablePath(String path) {
		// Leading whitespace is trimmed before the slash test, so " /a" is rejected and "a/b"
		// accepted.
		return path != null && path.trim().length() > 0 && !path.trim().startsWith("/");
	}

	/** True for a payment status that needs no further payment. */
	public static boolean isPaymentComplete(final String status) {
		// Any other status, including null, counts as still unpaid.
		return "paid".equals(status) || "no_payment_required".equals(status);
	}

	/**
	 * Log a message that may exceed the logcat line limit, split into chunks of at most 3000
	 * characters without splitting a surrogate pair.
	 */
	public static void logChunked(final int priority, final String prefix, String message) {
		if (message == null) {
			message = "";
		}
		final ArrayList<String> chunks = new ArrayList<String>();
		final int prefixLength = prefix.length();
		// Prefix and message fit together in one line.
		if (message.length() + prefixLength <= 3000) {
			chunks.add(prefix.concat(message));
		} else {
			// The first chunk carries the prefix, so it takes only 3000 minus the prefix length in
			// message chars; a prefix of 3000 or more leaves that chunk as the prefix alone.
			int start = Math.min(Math.max(0, 3000 - prefix.length()), message.length());
			if (start > 0 && start < message.length()) {
				final int last = start - 1;
				// If the cut would fall just after a high surrogate it moves back one char, so the
				// pair goes intact into the next chunk.
				if (Character.isHighSurrogate(message.charAt(last))) {
					start = last;
				}
			}
			chunks.add(android.device.StringHelpers.newBuilder(prefix).append(message.substring(0, start)).toString());
			int end;
			// Example: a 20-char prefix and a 7000-char message give chars 0 to 2979 with the
			// prefix, then 2980 to 5979 and 5980 to 6999 with the continuation marker, which is
			// not counted in the 3000.
			for (; start < message.length(); start = end) {
				end = Math.min(start + 3000, message.length());
				if (end > 0 && end < message.length()) {
					final int last = end - 1;
					if (Character.isHighSurrogate(message.charAt(last))) {
						end = last;
					}
				}
				chunks.add("StripeCheckoutTask: +" + message.substring(start, end));
			}
		}
		for (final String chunk : chunks) {
			// Every chunk is written with the same priority and tag, one logcat line each, in the
			// order built.
			Log.println(priority, "FormEntryActivity", chunk);
		}
	}

	/** Copy of a request body with the customer values in {@link #CUSTOMER_PATHS} encoded for logging. */
	public static JSONObject encodeForLog(final JSONObject body, final LogEncoder encoder) {
		try {
			// Round-tripping through text makes a copy, so encoding never alters the caller's
			// body.
			final JSONObject copy = new JSONObject(body.toString());
			for (final String[] path : CUSTOMER_PATHS) {
				JSONObject parent = copy;
				// Walks the intermediate objects; a missing one ends the walk with null and that
				// path is skipped.
				for (int i = 0; i < path.length - 1 && parent != null; i++) {
					parent = parent.optJSONObject(path[i]);
				}
				final String key = path[path.length - 1];
				// Empty or missing values are left as they are and the encoder is not called for
				// them.
				if (parent != null && parent.optString(key, "").length() > 0) {
					parent.put(key, encoder.encode(parent.optString(key)));
				}
			}
			return copy;
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Strips every char other than digits, dot and minus before parsing, so "$1,234.50" gives
	 * 1234.50; text that strips to nothing, a malformed result such as "1.2.3", or a negative
	 * number throws with the field label and reference.
	 */
	public static BigDecimal parseAmount(final String raw, final String label, final TreeReference ref)
			throws InputException {
		final String clean = raw == null ? "" : raw.replaceAll("[^0-9.\\-]", "");
		if (clean.length() == 0) {
			throw new InputException("Invalid Stripe value: %s", label, ref);
		}
		try {
			final BigDecimal amount = new BigDecimal(clean);
			if (amount.signum() < 0) {
				throw new InputException("Invalid Stripe value: %s", label, ref);
			}
			return amount;
		} catch (NumberFormatException e) {
			throw new InputException("Invalid Stripe value: %s", label, ref);
		}
	}

	/**
	 * Blank input means no configuration and malformed JSON gives its own message; both throw
	 * InputException without a field or reference.
	 */
	public static Config parseConfig(final String json) throws InputException {
		if (json == null || json.trim().length() == 0) {
			throw new InputException("Stripe payment is not configured.");
		}
		try {
			return new Config(new JSONObject(json), null);
		} catch (JSONException e) {
			throw new InputException("Invalid Stripe payment configuration.");
		}
	}

	/** String value of the key, or null when it is missing, empty or the text "null". */
	public static String optNonEmptyString(final String key, final JSONObject json) {
		// A JSON null can come back from optString as the text "null", which is treated as
		// missing.
		final String value = json.optString(key, "");
		return value.length() == 0 || "null".equals(value) ? null : value;
	}

	public static void putIfPresent(final JSONObject json, final String key, final String value) throws JSONException {
		// Whitespace-only values are dropped, but a kept value is stored untrimmed.
		if (value != null && value.trim().length() > 0) {
			json.put(key, value);
		}
	}

	/** Amount scale for a currency: 1 for zero-decimal currencies, 100 otherwise. A blank currency means not yet chosen/valid, so no scale is applied. */
	public static Integer getAmountScale(final String currency) {
		// "jpy " gives 1, "usd" gives 100, and blank input or the text null gives null.
		if (currency == null || currency.trim().length() == 0 || "null".equals(currency.trim())) {
			return null;
		}
		final String iso = currency.trim() == null
				? null
				: currency.trim().toUpperCase(Locale.US);
		return ZERO_DECIMAL_CURRENCIES.contains(iso) ? 1 : 100;
	}

	/**
	 * Decide which status to keep for a node. A new "paid" status always wins; otherwise an existing
	 * old status is kept, and the new status is used only when there is no old one.
	 */
	public static String choosePaymentStatus(final String oldStatus, final String newStatus) {
		// Example: old open and new expired keep open; old open and new paid give paid; no old
		// status with new expired gives expired.
		if ("paid".equals(newStatus)) {
			return newStatus;
		}
		if (oldStatus != null && oldStatus.length() > 0) {
			return oldStatus;
		}
		return newStatus;
	}

	/**
	 * Raw text substitution only: the payment-status element text is replaced; every other byte
	 * of the file is untouched. Empty statuses are never written.
	 *
	 * The result is written to a .tmp file, synced to disk, checked and only then renamed over
	 * the original, so a failed write leaves the original file untouched.
	 */
	public static void updatePaymentStatus(final android.content.Context context, final java.io.File file) {
		try {
			// The database is opened read-only and released in finally before the file is touched.
			FileDbAdapter dba = new FileDbAdapter(context);
			dba.openReadOnly();
			java.util.ArrayList<String[]> rows;
			try {
				// Each row is read as checkout id, node name, new status and old status at indexes
				// 0 to 3.
				rows = dba.getStripeCheckoutsByInstancePath(file.getAbsolutePath());
			}
			finally {
				dba.release();
			}
			if (rows.isEmpty()) {
				return;
			}
			java.util.LinkedHashSet<String> nodes = new java.util.LinkedHashSet<String>();
			java.util.HashMap<String, String> statuses = new java.util.HashMap<String, String>();
			for (String[] row : rows) {
				nodes.add(row[1]);
				// A checkout id that appears in several rows keeps the status chosen for its last
				// row.
				statuses.put(row[0], choosePaymentStatus(row[3], row[2]));
			}
			byte[] xmlBytes = FileUtils.readFileBytes(file);
			if (xmlBytes == null) {
				return;
			}
			int[] changed = new int[1];
			String updated = replacePaymentStatusTags(new String(xmlBytes, "UTF-8"), nodes, statuses, changed);
			// No element changed, so the file is not rewritten at all.
			if (changed[0] == 0) {
				return; // byte-identical, nothing to write
			}
			java.io.File tmp = new java.io.File(file.getAbsolutePath() + ".tmp");
			java.io.FileOutputStream out = new java.io.FileOutputStream(tmp);
			try {
				out.write(updated.getBytes("UTF-8"));
				out.flush();
				// sync forces the bytes to storage before the check and rename that follow.
				out.getFD().sync();
			}
			finally {
				out.close();
			}
			// The tmp file is checked before it may replace the original; a corrupt tail discards
			// it.
			if (FileUtils.tailLooksCorrupt(tmp)) {
				android.util.Log.e("StripePaymentUtils", "updatePaymentStatus tmp corrupt, xml untouched: " + file.getName());
				tmp.delete();
				return;
			}
			// If the rename fails, the tmp content is copied over the original instead and the tmp
			// file removed.
			if (!tmp.renameTo(file)) {
				org.raltalor.collect.android.utilities.FileUtils.copyFile(tmp, file);
				tmp.delete();
			}
			android.util.Log.i("StripePaymentUtils", "updatePaymentStatus " + changed[0] + " node(s): " + file.getName());
		}
		catch (Exception e) {
			// Exceptions and out-of-memory errors are only logged and never passed to the caller.
			android.util.Log.e("StripePaymentUtils", "updatePaymentStatus: " + e);
		}
		catch (OutOfMemoryError e) {
			android.util.Log.e("StripePaymentUtils", "updatePaymentStatus: " + e);
		}
	}

	public static String resolveValue(final Config config, final Resolver resolver,
			final String stripeField, final TreeReference anchor) {
		// An unknown field gives an empty path, which is still passed to the resolver.
		return resolver.value(resolveFieldPath(config, stripeField), anchor);
	}

	/**
	 * Holds the parsed payment configuration: the sendToStripe and returnedFromStripe path
	 * objects, the delivery mode and the live flag.
	 */
	public static final class Config {
	    final JSONObject send;
	    final JSONObject returned;
	    public final String deliver;
	    public final boolean isLive;

	    /**
	     * Delegates to the private constructor, which reads only the raw JSON.
	     */
	    public Config(JSONObject raw, StripePaymentConfigToken token) {
	        this(raw);
	    }

	    private Config(JSONObject raw) {
	        JSONObject paths = raw.optJSONObject("sendToStripe");
	        JSONObject returnedPaths = raw.optJSONObject("returnedFromStripe");
	        // Missing sections become empty objects, so path lookups return an empty path instead
	        // of failing.
	        this.send = paths == null ? new JSONObject() : paths;
	        this.returned = returnedPaths == null ? new JSONObject() : returnedPaths;
	        String delivery = raw.optString("deliverCheckoutLink", "Email");
	        // A missing or empty deliverCheckoutLink both become Email.
	        this.deliver = delivery.length() == 0 ? "Email" : delivery;
	        this.isLive = raw.optBoolean("isLive", false);
	    }

	    /**
	     * Two-level lookup: apiPath picks a group under sendToStripe and fieldName a key within
	     * it.
	     */
	    public String sendPath(String apiPath, String fieldName) {
	        JSONObject mapping = this.send.optJSONObject(apiPath);
	        return mapping != null ? mapping.optString(fieldName, "") : "";
	    }

	    /**
	     * returnedFromStripe is flat, so the field name is looked up directly as a key.
	     */
	    public String returnPath(String fieldName) {
	        return this.returned.optString(fieldName, "");
	    }

	    public JSONObject returnedPaths() {
	        return this.returned;
	    }
	}

	/**
	 * Carries the Stripe field name and the tree reference where validation failed; the message is
	 * stored as given, so any %s in it stays unfilled.
	 */
	public static class InputException extends Exception {
	    public final TreeReference contextRef;
	    public final String fieldKey;

	    public InputException(String message) {
	        this(message, null, null);
	    }

	    public InputException(String message, String fieldKey, TreeReference contextRef) {
	        super(message);
	        this.fieldKey = fieldKey;
	        this.contextRef = contextRef;
	    }
	}

	public interface LogEncoder {
	    String encode(String str);
	}

	/**
	 * buildCheckoutRequest uses expand to list candidate product lines under an anchor, isRelevant
	 * to skip lines and value to read a field path relative to a reference.
	 */
	public interface Resolver {
	    List<TreeReference> expand(String str, TreeReference treeReference);

	    boolean isRelevant(TreeReference treeReference);

	    String value(String str, TreeReference treeReference);
	}
}
