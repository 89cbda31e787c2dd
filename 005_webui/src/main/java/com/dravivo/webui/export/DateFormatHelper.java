package com.dravivo.webui.export;

import com.dravivo.webui.model.forms.ModelDateFormat;

import java.util.Locale;

public class DateFormatHelper {

  /**
   * The name of the format as ProjectModelStore.getCustomDateFormatPattern takes it: "date", "time",
   * "datetime" or "custom".
   */
  public static String toMxDateFormat(ModelDateFormat dateFormat) {
    return dateFormat.name().toLowerCase(Locale.ENGLISH);
  }
}
