package de.bellero.filero.datasource;

import de.bellero.filero.datasource.impl.FileroI10nUtils;

import java.util.Locale;
import java.util.Map;

/**
 * An unchecked exception, so connection methods can throw it without declaring it. It carries an
 * optional server status code, a message id, translated messages, details, and a flag marking the
 * failure as possibly temporary.
 */
public class FileroException extends RuntimeException {

	private static final long serialVersionUID = -6868299310909830854L;

	/**
	 * Null when no status code is known; the constructors that take a cause always leave it null.
	 */
	private final Long statusCode;

	private String messageId;

	private Map<Locale, String> localizedMessages;

	private String details;

	/**
	 * When true, the failure may go away on retry. It stays false unless a constructor or the
	 * setter sets it.
	 */
	private boolean possiblyTemporary = false;

	public FileroException(final String message) {
		this(message, (Long) null);
	}

	public FileroException(final String message, final Long statusCode) {
		this(message, statusCode, false);
	}

	public FileroException(final String message, final Long statusCode, final boolean possiblyTemporary) {
		super(message);
		this.statusCode = statusCode;
		this.setPossiblyTemporary(possiblyTemporary);
	}

	public FileroException(final String message, final Throwable cause) {
		this(message, cause, false);
	}

	public FileroException(final String message, final Throwable cause, final boolean possiblyTemporary) {
		super(message, cause);
		this.statusCode = null;
		this.setPossiblyTemporary(possiblyTemporary);
	}

	public Long getStatusCode() {
		return statusCode;
	}

	/**
	 * Checks if the given status code matches the one of this exception.
	 *
	 * @param statusCode
	 *            The status code to compare with.
	 * @return <code>true</code> if this exception has the given
	 *         status code, otherwise <code>false</code>.
	 */
	public boolean hasStatusCode(final long statusCode) {
		// The null check comes first so that an exception without a status code simply never
		// matches, rather than failing on unboxing.
		return getStatusCode() != null && getStatusCode().longValue() == statusCode;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}

	/**
	 * Returns the best available localized message for this exception. If there is
	 * no translation available, the default message is returned.
	 *
	 * @param preferredLocales
	 *            the locales to use for selecting the translated
	 *            message (in order of preference, most preferred first)
	 * @return the localized message
	 */
	public String getLocalizedMessage(final Locale... preferredLocales) {
		String message = null;
		// With no translations stored, the plain message is used without asking the translation
		// helper.
		if (localizedMessages != null) {
			message = FileroI10nUtils.getTranslation(localizedMessages, preferredLocales);
		}
		if (message == null) {
			message = getMessage();
		}
		return message;
	}

	/**
	 * Returns the best available localized message for this exception for the
	 * current default locale, and if there is none returns the default message.
	 */
	@Override
	public String getLocalizedMessage() {
		// The fallback here never applies, because the overload it calls already falls back to
		// getMessage and so only returns null when getMessage does.
		String message = getLocalizedMessage(Locale.getDefault());
		if (message == null) {
			message = getMessage();
		}
		return message;
	}

	public Map<Locale, String> getLocalizedMessages() {
		return localizedMessages;
	}

	public void setLocalizedMessages(final Map<Locale, String> messages) {
		localizedMessages = messages;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(final String details) {
		this.details = details;
	}

	public boolean isPossiblyTemporary() {
		return possiblyTemporary;
	}

	public void setPossiblyTemporary(final boolean possiblyTemporary) {
		this.possiblyTemporary = possiblyTemporary;
	}

}
