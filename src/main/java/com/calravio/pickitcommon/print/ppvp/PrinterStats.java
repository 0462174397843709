/*
 * Plain holder for a printer's identifiers and usage and error counters, with a one-line text form
 * for logging. Nothing here fills the fields.
 */
package com.calravio.pickitcommon.print.ppvp;

public class PrinterStats
{
	public byte OOBE;				// Out Of Box state
	public long manufactureDate;
	public long serialNumber;
	public long pagesPrinted;
	public long pagesRemaining;
	public long batteryChargeCount;
	public long batteryChargedToFullCount;
	public long hardwareErrorOutOfRibbonCount;
	public long hardwareErrorPickupCount;
	public long hardwareErrorJamCount;
	public long hardwareErrorBatteryCount;
	public long hardwareErrorPaperTrayNotClearCount;
	public long hardwareErrorPaperSensorUnexpectedCount;
	public long dataErrorCount;

	/**
	 * Joins every field, in declaration order, as label-value pairs on one line. The OOBE byte
	 * prints as signed decimal.
	 */
	@Override
	public String toString()
	{
		return "OOBE: " + OOBE + " ManufactureDate: "
				+ manufactureDate + " serialNumber: " + serialNumber
				+ " pagesPrinted: " + pagesPrinted
				+ " pagesRemaining: " + pagesRemaining
				+ " batteryChargeCount: " + batteryChargeCount
				+ " batteryChargedToFullCount: " + batteryChargedToFullCount
				+ " hardwareErrorOutOfRibbonCount: " + hardwareErrorOutOfRibbonCount
				+ " hardwareErrorPickupCount: " + hardwareErrorPickupCount
				+ " hardwareErrorJamCount: " + hardwareErrorJamCount
				+ " hardwareErrorBatteryCount: " + hardwareErrorBatteryCount
				+ " hardwareErrorPaperTrayNotClearCount: "
				+ hardwareErrorPaperTrayNotClearCount
				+ " hardwareErrorPaperSensorUnexpectedCount: "
				+ hardwareErrorPaperSensorUnexpectedCount
				+ " dataErrorCount: " + dataErrorCount;
	}
}
