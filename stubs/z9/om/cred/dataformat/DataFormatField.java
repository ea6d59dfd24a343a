// Stand-in for the host platform's class z9.om.cred.dataformat.DataFormatField.
package z9.om.cred.dataformat;

public enum DataFormatField { CRED_NUM, FACILITY_CODE, ISSUE_CODE, OEM_CODE }
