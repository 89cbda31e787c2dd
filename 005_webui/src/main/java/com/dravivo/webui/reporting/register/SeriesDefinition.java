/*
 * Holds one report column or chart series: its caption key, the data set column it reads, whether
 * it is the descriptive x-axis series, its date-time format and its visibility. The two-argument
 * constructor leaves the series non-descriptive and the format stays null until set.
 */
package com.dravivo.webui.reporting.register;

import com.dravivo.webui.reporting.DateTimeFormat;

import java.util.UUID;

public class SeriesDefinition
{

  private UUID i18nCaptionKey;

  private String columnName;

  private boolean descriptive;

  private DateTimeFormat format;
  
  /**
   * Defaults to true, so chart series, which ReportRegister never passes to setVisible, stay
   * visible.
   */
  private boolean visible = true;

  public SeriesDefinition(final UUID i18nCaptionKey, final String seriesColumn)
  {
    this.i18nCaptionKey = i18nCaptionKey;
    this.columnName = seriesColumn;
  }

  public SeriesDefinition(final UUID i18nCaptionKey, final String seriesColumn, boolean descriptive)
  {
    this.i18nCaptionKey = i18nCaptionKey;
    this.columnName = seriesColumn;
    this.descriptive = descriptive;
  }

  public final UUID getI18NCaptionKey()
  {
    return this.i18nCaptionKey;
  }

  public final String getColumnName()
  {
    return this.columnName;
  }

  public final boolean isDescriptive()
  {
    return descriptive;
  }

  public DateTimeFormat getFormat()
  {
    return format;
  }

  public void setFormat(DateTimeFormat format)
  {
    this.format = format;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

}
