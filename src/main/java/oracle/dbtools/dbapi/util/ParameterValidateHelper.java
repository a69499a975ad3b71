/*
 * Static validators check request parameter strings against fixed regular expressions or keyword
 * lists. A value that does not fit raises BadRequestException with an InvalidParameter message, or
 * ModeInvalid for the snapshot mode, that carries the caller's label. Each string validator lets a
 * null value pass, so absent parameters count as valid. The methods share only immutable
 * precompiled patterns and need no call order. The map overload of validateServiceNameConvert
 * decodes and trims the value stored under the label, runs the string check on it and returns it.
 */
package oracle.dbtools.dbapi.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/** Validates request parameters before they are used in database statements. */
public class ParameterValidateHelper {

	/**
	 * A letter followed by letters, digits or underscores, with no length limit: "PDB_1" passes,
	 * while "1PDB" and "my-pdb" fail.
	 */
	private static final Pattern pdbNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
	/**
	 * The pattern has no anchors, but it is used with matches(), so the whole value must be true
	 * or false in any letter case: "TRUE" passes and "yes" fails.
	 */
	private static final Pattern booleanPattern = Pattern.compile("true|false", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	/**
	 * The pattern is case-sensitive, so the unit suffix must be uppercase: "10G" and "UNLIMITED"
	 * pass, while "10g" fails.
	 */
	private static final Pattern storagePattern = Pattern.compile("^(UNLIMITED|(\\d+[KMGT]?))$");
	// storage
	private static final String storageSizePattern="(?:UNLIMITED|\\d+[KMGT]?)"; //$NON-NLS-1$
	/**
	 * These are the attribute keywords allowed inside the parenthesised form of
	 * fullStoragePattern.
	 */
	private static final String storageAttributePattern="(?:MAXSIZE|MAX_SHARED_TEMP_SIZE|MAX_AUDIT_SIZE|MAX_DIAG_SIZE|MAX_DIAGNOSTICS_SIZE)"; //$NON-NLS-1$
	/**
	 * The pattern accepts UNLIMITED or a parenthesised list of keyword-size pairs separated by
	 * whitespace rather than commas, in any letter case. "(MAXSIZE 2G MAX_AUDIT_SIZE UNLIMITED)"
	 * passes, while "(MAXSIZE)" and "(MAXSIZE 2G, MAX_DIAG_SIZE 1M)" fail.
	 */
	private static final Pattern fullStoragePattern=Pattern.compile("^(?:UNLIMITED|\\(\\s*"+storageAttributePattern+"\\s+"+storageSizePattern+"(?:\\s+"+storageAttributePattern+"\\s+"+storageSizePattern+")*\\s*\\))$",Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	
	// filename
	private static final Pattern filePathPattern=Pattern.compile("^[^\"'\\n]+$");
	/**
	 * The pattern accepts NONE or a parenthesised list of quoted strings taken in pairs, such as
	 * "('/a/','/b/')". An odd number of strings fails, and so does a quote, newline or dollar sign
	 * inside a string.
	 */
	private static final Pattern fileNameConversionPattern=Pattern.compile("^(?:(?:NONE)|(?:^\\((?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n\\$]+?'\\s*)(?:,(?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n \\n\\$]+?'\\s*))*\\)))$");

	// snapshotMode
	private static final Pattern snapshotModePattern=Pattern.compile("^every\\s([0-9]\\d*)\\s(hours|minutes)",Pattern.CASE_INSENSITIVE);
	
	// serviceNameConvert
	private static final Pattern serviceFileConvertPattern=Pattern.compile("\\((('[^']*')(\\s*,\\s*'[^']*')*)\\)");
	/**
	 * The list syntax is reused by splicing in the other pattern's source text, so "all except
	 * ('i1', 'i2')" passes.
	 */
	private static final Pattern allExceptInstancesPattern=Pattern.compile("^ALL\\s+EXCEPT\\s*"+serviceFileConvertPattern.pattern()+"$",Pattern.CASE_INSENSITIVE);
	
	/**
	 * The value must be one or more decimal digits, with no sign and no size limit.
	 */
	private static final Pattern snapshotScnPattern = Pattern.compile("^\\d+$");
	/**
	 * The pattern accepts one of three timestamp keywords or a TIMESTAMP literal. The literal
	 * needs a four-digit year and two-digit date and time fields, with an optional fraction of one
	 * to nine digits.
	 */
	private static final Pattern snapshotTimestampPattern=Pattern.compile("^(?:(?:SYSTIMESTAMP|CURRENT_TIMESTAMP|LOCALTIMESTAMP)|(?:TIMESTAMP\\s+'\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?'))$",Pattern.CASE_INSENSITIVE);
	
	// xmlFileAction
	private static final Pattern xmlFileActionPattern=Pattern.compile("^(?:COPY|NOCOPY|MOVE)$",Pattern.CASE_INSENSITIVE);
	
	// roles
	private static final Pattern rolesPattern=Pattern.compile("^\\(\\s*[a-zA-Z][a-zA-Z0-9_]*\\s*(?:,\\s*[a-zA-Z][a-zA-Z0-9_]*\\s*)*\\)$");

	// xmlfileName pattern
	private static final Pattern xmlFileNamePattern=Pattern.compile("^[^.\"'\\n]+\\.xml$");
		
	public static void validateRestrictNames(String name, String label) {
		if (name!=null) {
			Matcher matcher = pdbNamePattern.matcher(name);
			if (!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
	}

	public static void validateBoolean(String booleanValue, String label) {
		if (booleanValue!=null) {
			Matcher matcher = booleanPattern.matcher(booleanValue);
			if (!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
	}

	public static void validateEntireStorage(String storageValue, String label) {
		if (storageValue!=null) {
			Matcher matcher = fullStoragePattern.matcher(storageValue);
			if (!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}		
	}
	public static void validateSnapshotScn(String snapshotScn, String label) {
		if (snapshotScn!=null) {
			Matcher matcher = snapshotScnPattern.matcher(snapshotScn);
			if (!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
		
	}
	public static void validateSnapshotTimestamp(String snapshotTimestamp,
			String label) {
		if (snapshotTimestamp!=null) {
			Matcher matcher = snapshotTimestampPattern.matcher(snapshotTimestamp);
			if (!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
	}
	public static void validateXmlFileAction(String xmlFileAction, String label) {		
		if (xmlFileAction!=null) {
			Matcher matcher = xmlFileActionPattern.matcher(xmlFileAction);
			if (!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
	}
	
	public static void validateStorage(String storageValue, String label) {
		if (storageValue!=null) {
			Matcher matcher = storagePattern.matcher(storageValue);
			if (!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
	}
	
	/**
	 * A path containing a quote or newline fails. A lone "." is exempt from the FilePathSyntax
	 * check. Because the pattern is anchored, find() behaves like matches() here.
	 */
	public static void validateFilePath(String filePath, String label) {
		if (filePath!=null) {
			Matcher matcher = filePathPattern.matcher(filePath);
			if (!matcher.find()||(!".".equals(filePath)&&!FilePathSyntax.isValid(filePath, false))) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
	}
	
	public static void validateXmlFile(String xmlFileName, String label) {
		if (xmlFileName!=null) {
			Matcher matcher = xmlFileNamePattern.matcher(xmlFileName);
			// The name must end in ".xml" and contain no other dot, so "a.b.xml" fails even when
			// FilePathSyntax accepts it.
			if (!matcher.find()||!FilePathSyntax.isValid(xmlFileName, false)) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
	}
	
	public static String validateServiceNameConvert(Map<String,char[]> plainProperties, String label) {
		// The value is trimmed so that surrounding whitespace does not fail the anchored match.
		// The trimmed form is what callers get back.
		String serviceNameConvert=CharUtils.charArrayToString(plainProperties.get(label));
		if (serviceNameConvert!=null) {
			serviceNameConvert=serviceNameConvert.trim();
		}
		validateServiceNameConvert(serviceNameConvert, label);
		return serviceNameConvert;
	}
	public static void validateServiceNameConvert(String serviceNameConvert, String label) {
		if (serviceNameConvert!=null) {
			Matcher matcher=serviceFileConvertPattern.matcher(serviceNameConvert);
			// NONE is accepted in any letter case. Otherwise one or more quoted strings in
			// parentheses are required, such as "('a', 'b')", and no pairing of the strings is
			// enforced.
			if (!serviceNameConvert.equalsIgnoreCase("NONE")&&!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
		
	}
		
	public static void validateInstances(String instances, String label) {
		if (instances!=null) {
			Matcher listMatcher=serviceFileConvertPattern.matcher(instances);
			Matcher allExceptMatcher=allExceptInstancesPattern.matcher(instances);
			// The value is accepted in three forms: ALL, ALL EXCEPT followed by a list, or a plain
			// list such as "('inst1')".
			if (!instances.equalsIgnoreCase("ALL")&&!allExceptMatcher.matches()&&!listMatcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
	}
	
	public static void validateFileNameConversion(String filePath, String label) {
		if (filePath!=null) {
			Matcher matcher = fileNameConversionPattern.matcher(filePath);
			// The pattern is anchored at both ends, so find() must match the whole value.
			if (!matcher.find()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}
	}
	
	/**
	 * Double and single quotes are not allowed in the admin password.
	 * @param passcode
	 * @param label
	 */
	public static void validateAdminPwd(String passcode, String label) {
		// Only quote characters are rejected, so an empty passcode passes.
		if (passcode!=null&&(passcode.contains("'")||passcode.contains("\""))) {
			throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));			
		}
		
	}
	public static void validateRoles(String roles, String label) {
		if (roles!=null) {
			// The value must be a parenthesised comma list of identifiers, such as "(DBA,
			// CONNECT)". "()" fails, as does any name starting with a digit.
			Matcher matcher=rolesPattern.matcher(roles);
			if (!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", label)));
			}
		}	
		
	}
	public static void validateMode(String mode, String label) {
		if (mode!=null) {
			// NONE and MANUAL, in any letter case, skip the interval check.
			if ("NONE".equalsIgnoreCase(mode)||"MANUAL".equalsIgnoreCase(mode)) {
				return;
			}
			
			// The whole value must be "every", one space, a number, one space, then hours or
			// minutes. "EVERY 2 HOURS" passes, while "every 2 days" and "every  2 hours" with two
			// spaces fail.
			Matcher matcher = snapshotModePattern.matcher(mode);
			if (!matcher.matches()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "ModeInvalid", "Invalid request parameters", label)));
			}
			try {
				// The regex allows any length of digits, so parsing the second token rejects
				// numbers outside the int range. For "every 99999999999 hours" the regex matches,
				// but parseInt throws and the catch reports ModeInvalid.
				String[] splitStr = mode.trim().split("\\s+");
				Integer.parseInt(splitStr[1]);
			} catch (Exception e) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "ModeInvalid", "Invalid request parameters", label)));
			}
		}
		
	}

}
