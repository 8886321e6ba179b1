package model;

import app.ads.click.ClickActionInfo;

/** The click facts a reward ad presenter reports with a click. */
public class ReportParams extends ClickActionInfo {
}
