/*
 * Static helpers for a transit app. Most methods map mode, line, place-category or status names
 * onto drawable resources, colours and display labels. They do this through chains of
 * case-insensitive string comparisons, with a national rail look as the common fallback. Other
 * methods format times, prices and distances, query display, network, location and device state,
 * render drawables, views and labels into bitmaps for map markers, and parse compact route and
 * journey strings. No fields are kept; the methods share state only through SharedPreferences keys
 * that matching save and load pairs write and read. Several helpers feed each other, such as
 * directionToDegrees into getBusStopIcon, getTubeLineData into parseRoutes and getBusStatusText
 * into hasNoBusStatus.
 */
package app.dortenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.Fare;
import com.pelrera.dortenex.models.JourneyPoint;
import com.pelrera.dortenex.models.JourneyRoute;
import com.pelrera.dortenex.models.JourneyRouteData;
import com.pelrera.dortenex.models.JourneyRouteTypeData;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.StatusUpdate;
import com.pelrera.dortenex.models.TubeData;
import com.pelrera.dortenex.models.TubeLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields and every member is static, so it is used without instances and calls are
 * independent apart from the SharedPreferences entries some of them share.
 */
public class TransitUtils {
    /**
     * Reads the real metrics of the display this context is tied to, so the height includes system
     * bar areas. Returns -1 when the context reports no display; Context.getDisplay needs API 30,
     * which the annotation records.
     */
    @RequiresApi(api = 30)
    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = context.getDisplay();
        if (display != null) {
            display.getRealMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
        return -1;
    }

    /**
     * Returns the whole raw transit resource as one string, decoded as UTF-8 and copied through a
     * 1024-character buffer. A read or decode failure is printed and swallowed, so the caller gets
     * whatever text was copied before it, possibly an empty string. The declared IOException can
     * only come from closing the stream in the finally block.
     */
    public static String readTransitJson(Resources resources) throws IOException {
        InputStream inputStream = resources.openRawResource(R.raw.transit);

        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the copy failed, so the raw resource stream is released on both
            // paths; the wrapping readers hold nothing else that needs closing.
            inputStream.close();
        }

        return writer.toString();
    }

    /**
     * Picks the icon, route colour, map marker and display name for one journey leg, first by mode
     * name and then, inside most modes, by line name, all compared ignoring case. Every branch
     * fills all four fields, and any unmatched mode or line falls back to the national rail icon,
     * blue colour and name. Only some lines have a night icon; elsewhere the flag is ignored. For
     * example, mode "tube" with line "Jubilee" and night mode on yields the night Jubilee icon,
     * the jubilee colour and marker, and the name "Jubilee".
     */
    public static JourneyRouteTypeData getRouteTypeData(JourneyRoute
                                                                route, boolean is_nightMode) {
        JourneyRouteTypeData journeyRouteTypeData = new JourneyRouteTypeData();
        // Express bus and coach legs share one look and reuse the plain bus marker.
        if (route.journeyMode.name.equalsIgnoreCase("Express bus") ||
                route.journeyMode.name.equalsIgnoreCase("coach")) {
            journeyRouteTypeData.route_drawable = R.drawable.transport_express_bus;
            journeyRouteTypeData.route_color = R.color.colorPrimaryRed;
            journeyRouteTypeData.marker_drawable = R.drawable.bus;
            journeyRouteTypeData.route_name = "Express Bus";
        } else if (route.journeyMode.name.equalsIgnoreCase("river-bus")) {
            journeyRouteTypeData.route_drawable = R.drawable.transport_river_bus;
            journeyRouteTypeData.route_color = R.color.colorPrimaryRed;
            journeyRouteTypeData.marker_drawable = R.drawable.bus;
            journeyRouteTypeData.route_name = "River Bus";
        } else if (route.journeyMode.name.equalsIgnoreCase("cable-car")) {
            // Two spellings of the cable car line are accepted; any other cable-car line is shown
            // with the national rail look.
            if (route.journeyLineIdentifier.name.equalsIgnoreCase("Emirate Air Line") ||
                    route.journeyLineIdentifier.name.equalsIgnoreCase("Emirates Air Line")) {
                journeyRouteTypeData.route_drawable = R.drawable.emirate_air_line;
                journeyRouteTypeData.route_color = R.color.emirates_air_line;
                journeyRouteTypeData.marker_drawable = R.drawable.emirate_point;
                journeyRouteTypeData.route_name = "Emirate Air Line";
            } else {
                journeyRouteTypeData.route_drawable = R.drawable.transport_national_rail;
                journeyRouteTypeData.route_color = R.color.blue;
                journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                journeyRouteTypeData.route_name = "National Rail";
            }
        } else if (route.journeyMode.name.equalsIgnoreCase("tflrail")) {
            if (route.journeyLineIdentifier.name.equalsIgnoreCase("TfL Rail")) {
                journeyRouteTypeData.route_drawable = R.drawable.elizabeth;
                journeyRouteTypeData.route_color = R.color.elizabeth;
                journeyRouteTypeData.marker_drawable = R.drawable.elizabeth_pin;
                journeyRouteTypeData.route_name = "Elizabeth Line";
            } else {
                journeyRouteTypeData.route_drawable = R.drawable.transport_national_rail;
                journeyRouteTypeData.route_color = R.color.blue;
                journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                journeyRouteTypeData.route_name = "National Rail";
            }
        } else if (route.journeyMode.name.equalsIgnoreCase("elizabeth-line")) {
            if (route.journeyLineIdentifier.name.equalsIgnoreCase("Elizabeth Line")) {
                journeyRouteTypeData.route_drawable
                        = (is_nightMode ? R.drawable.elizabeth_night : R.drawable.elizabeth);
                journeyRouteTypeData.route_color = R.color.elizabeth;
                journeyRouteTypeData.marker_drawable = R.drawable.elizabeth_pin;
                journeyRouteTypeData.route_name = "Elizabeth Line";
            } else {
                journeyRouteTypeData.route_drawable = R.drawable.transport_national_rail;
                journeyRouteTypeData.route_color = R.color.blue;
                journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                journeyRouteTypeData.route_name = "National Rail";
            }
        } else if (route.journeyMode.name.equalsIgnoreCase("tram")) {
            if (route.journeyLineIdentifier.name.equalsIgnoreCase("Tramlink") ||
                    route.journeyLineIdentifier.name.equalsIgnoreCase("Tramway Tram")) {
                journeyRouteTypeData.route_drawable = R.drawable.tramlink;
                journeyRouteTypeData.route_color = R.color.tram_link;
                journeyRouteTypeData.marker_drawable = R.drawable.tramlink_point;
                journeyRouteTypeData.route_name = "Tramlink";
            } else {
                journeyRouteTypeData.route_drawable = R.drawable.transport_national_rail;
                journeyRouteTypeData.route_color = R.color.blue;
                journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                journeyRouteTypeData.route_name = "National Rail";
            }
        } else if (route.journeyMode.name.equalsIgnoreCase("overground")) {
            // Two line names share the Overground look here, and the same pair is checked again
            // under national-rail below, so either mode label gives the same result.
            if (route.journeyLineIdentifier.name.equalsIgnoreCase("London Overground") ||
                    route.journeyLineIdentifier.name.equalsIgnoreCase("London Midland")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.london_overground_night : R.drawable.london_overground;
                journeyRouteTypeData.route_color = R.color.overground_route;
                journeyRouteTypeData.marker_drawable = R.drawable.overground;
                journeyRouteTypeData.route_name = "London Overground";
            } else {
                journeyRouteTypeData.route_drawable = R.drawable.transport_national_rail;
                journeyRouteTypeData.route_color = R.color.blue;
                journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                journeyRouteTypeData.route_name = "National Rail";
            }
        } else if (route.journeyMode.name.equalsIgnoreCase("national-rail")) {
            if (route.journeyLineIdentifier.name.equalsIgnoreCase("London Overground") ||
                    route.journeyLineIdentifier.name.equalsIgnoreCase("London Midland")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.london_overground_night : R.drawable.london_overground;
                journeyRouteTypeData.route_color = R.color.overground_route;
                journeyRouteTypeData.marker_drawable = R.drawable.overground;
                journeyRouteTypeData.route_name = "London Overground";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Northern")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_northern_night : R.drawable.underground_northern;
                journeyRouteTypeData.route_color = R.color.northern_route;
                journeyRouteTypeData.marker_drawable = R.drawable.northen;
                journeyRouteTypeData.route_name = "Northern";
            } else {
                journeyRouteTypeData.route_drawable = R.drawable.transport_national_rail;
                journeyRouteTypeData.route_name = "National Rail";

                // Each operator branch here sets only the colour; the marker is identical in every
                // branch including the final else, so a new operator needs only a colour branch.
                if (route.journeyLineIdentifier.name.equalsIgnoreCase("Abellio Greater Anglia")) {
                    journeyRouteTypeData.route_color = R.color.abellio_greater_anglia;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Chiltern Railways")) {
                    journeyRouteTypeData.route_color = R.color.chiltern_railways;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("c2c")) {
                    journeyRouteTypeData.route_color = R.color.c2c;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Gatwick Express")) {
                    journeyRouteTypeData.route_color = R.color.gatwick_express;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Great Northern")) {
                    journeyRouteTypeData.route_color = R.color.great_northern;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Great Western Railway")) {
                    journeyRouteTypeData.route_color = R.color.great_western_railway;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Heathrow Connect")) {
                    journeyRouteTypeData.route_color = R.color.heathrow_connect;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Heathrow Express")) {
                    journeyRouteTypeData.route_color = R.color.heathrow_express;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("London Midland")) {
                    journeyRouteTypeData.route_color = R.color.london_midland;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Southern")) {
                    journeyRouteTypeData.route_color = R.color.southern;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Southeastern")) {
                    journeyRouteTypeData.route_color = R.color.southeastern;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Southeastern high speed")) {
                    journeyRouteTypeData.route_color = R.color.southeastern_high_speed;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("South West Trains")) {
                    journeyRouteTypeData.route_color = R.color.south_west_trains;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Thameslink")) {
                    journeyRouteTypeData.route_color = R.color.thameslink;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                } else {
                    journeyRouteTypeData.route_color = R.color.blue;
                    journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                }
            }
        } else if (route.journeyMode.name.equalsIgnoreCase("tube")) {
            if (route.journeyLineIdentifier.name.equalsIgnoreCase("TfL Rail")) {
                journeyRouteTypeData.route_drawable = R.drawable.elizabeth;
                journeyRouteTypeData.route_color = R.color.elizabeth;
                journeyRouteTypeData.marker_drawable = R.drawable.elizabeth_pin;
                journeyRouteTypeData.route_name = "Elizabeth Line";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Victoria")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_victoria_night : R.drawable.underground_victoria;
                journeyRouteTypeData.route_color = R.color.victoria_route;
                journeyRouteTypeData.marker_drawable = R.drawable.victoria;
                journeyRouteTypeData.route_name = "Victoria";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Bakerloo")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_bakerloo_night : R.drawable.underground_bakerloo;
                journeyRouteTypeData.route_color = R.color.bakerloo_route;
                journeyRouteTypeData.marker_drawable = R.drawable.bakerloo;
                journeyRouteTypeData.route_name = "Bakerloo";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Piccadilly")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_piccadilly_night : R.drawable.underground_piccadilly;
                journeyRouteTypeData.route_color = R.color.piccadilly_route;
                journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                journeyRouteTypeData.route_name = "Piccadilly";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Central")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_central_night : R.drawable.underground_central;
                journeyRouteTypeData.route_color = R.color.central_route;
                journeyRouteTypeData.marker_drawable = R.drawable.central;
                journeyRouteTypeData.route_name = "Central";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Circle")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_circle_night : R.drawable.underground_circle;
                journeyRouteTypeData.route_color = R.color.circle_route;
                journeyRouteTypeData.marker_drawable = R.drawable.circle;
                journeyRouteTypeData.route_name = "Circle";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("District")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_district_night : R.drawable.underground_district;
                journeyRouteTypeData.route_color = R.color.district_route;
                journeyRouteTypeData.marker_drawable = R.drawable.district;
                journeyRouteTypeData.route_name = "District";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Hammersmith & City")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_hammersmithandcity_night :
                        R.drawable.underground_hammersmithandcity;
                journeyRouteTypeData.route_color = R.color.hammersmith_route;
                journeyRouteTypeData.marker_drawable = R.drawable.hammersmith;
                journeyRouteTypeData.route_name = "Hammersmith & City";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Jubilee")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_jubilee_night : R.drawable.underground_jubilee;
                journeyRouteTypeData.route_color = R.color.jubilee_route;
                journeyRouteTypeData.marker_drawable = R.drawable.jubilee;
                journeyRouteTypeData.route_name = "Jubilee";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Metropolitan")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_metropolitan_night :
                        R.drawable.underground_metropolitan;
                journeyRouteTypeData.route_color = R.color.metropolitan_route;
                journeyRouteTypeData.marker_drawable = R.drawable.metropolitan;
                journeyRouteTypeData.route_name = "Metropolitan";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Great Northern") ||
                    route.journeyLineIdentifier.name.equalsIgnoreCase("Northern")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_northern_night :
                        R.drawable.underground_northern;
                journeyRouteTypeData.route_color = R.color.northern_route;
                journeyRouteTypeData.marker_drawable = R.drawable.northen;
                journeyRouteTypeData.route_name = "Northern";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Waterloo & City")) {
                journeyRouteTypeData.route_drawable = is_nightMode ?
                        R.drawable.underground_waterloo_city_night :
                        R.drawable.underground_waterloo_city;
                journeyRouteTypeData.route_color = R.color.waterloo_route;
                journeyRouteTypeData.marker_drawable = R.drawable.waterloo;
                journeyRouteTypeData.route_name = "Waterloo & City";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("Wheelchair Access")) {
                journeyRouteTypeData.route_drawable = R.drawable.wheelchair_access_icon;
                journeyRouteTypeData.route_color = R.color.blue;
                journeyRouteTypeData.marker_drawable = R.drawable.wheelchair_access;
                journeyRouteTypeData.route_name = "Wheelchair Access";
            } else if (route.journeyLineIdentifier.name.equalsIgnoreCase("DLR")) {
                journeyRouteTypeData.route_drawable = is_nightMode ? R.drawable.dlr_night : R.drawable.dlr;
                journeyRouteTypeData.route_color = R.color.dlr;
                journeyRouteTypeData.marker_drawable = R.drawable.dlr_point;
                journeyRouteTypeData.route_name = "DLR";
            } else {
                journeyRouteTypeData.route_drawable = R.drawable.transport_national_rail;
                journeyRouteTypeData.route_color = R.color.blue;
                journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
                journeyRouteTypeData.route_name = "National Rail";
            }
        } else if (route.journeyMode.name.equalsIgnoreCase("bus")) {
            journeyRouteTypeData.route_drawable = R.drawable.transport_bus;
            journeyRouteTypeData.route_color = R.color.colorPrimaryRed;
            journeyRouteTypeData.marker_drawable = R.drawable.bus;
            journeyRouteTypeData.route_name = "bus";
        } else if (route.journeyMode.name.equalsIgnoreCase("walking") ||
                route.journeyMode.name.equalsIgnoreCase("Walk")) {
            journeyRouteTypeData.route_drawable = R.drawable.transport_fussweg;
            journeyRouteTypeData.route_color = R.color.gray_route;
            journeyRouteTypeData.marker_drawable = R.drawable.gray;
            journeyRouteTypeData.route_name = "Walk";
        } else if (route.journeyMode.name.equalsIgnoreCase("taxi")) {
            journeyRouteTypeData.route_drawable = R.drawable.transport_taxi;
            journeyRouteTypeData.route_color = R.color.black;
            journeyRouteTypeData.marker_drawable = R.drawable.northen;
            journeyRouteTypeData.route_name = "Taxi";
        } else {
            journeyRouteTypeData.route_drawable = R.drawable.transport_national_rail;
            journeyRouteTypeData.route_color = R.color.blue;
            journeyRouteTypeData.marker_drawable = R.drawable.piccadilly;
            journeyRouteTypeData.route_name = "National Rail";
        }
        return journeyRouteTypeData;
    }

    /**
     * Gets app version code depending on the build version
     */
    public static int getAppVersionCode(Context context) {
        // On API 28 and later the long version code is cast to int, so only its low 32 bits
        // survive; earlier releases read the int field directly. If the package manager cannot
        // find this app's own package, the stack trace is printed and the fixed value 399 is
        // returned instead.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) {
                return (int) packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 399;
        }
    }

    /**
     * Formats day/month/year and a 24-hour clock in the device's default locale and time zone, so
     * a quarter past two in the afternoon prints as "…, 14:15". A new formatter is built per call,
     * so no formatter state is shared between callers.
     */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy, HH:mm",
                Locale.getDefault()).format(date);
    }

    /**
     * Matches substrings of the lower-cased mode name in a fixed order, and the first keyword
     * found wins. "london overground" hits "overground" before any rail check, "tramlink" hits
     * "tram", and "river-bus" reaches "bus". Names containing "rail" and names matching nothing
     * both get the themed national rail icon. Only the overground, DLR and rail results have night
     * variants.
     */
    public static int getModeIcon(String mode_name, boolean is_nightMode) {
        String m = mode_name.toLowerCase();
        if (m.contains("underground")) {
            return R.drawable.underground;
        } else if (m.contains("overground")) {
            return is_nightMode ? R.drawable.london_overground_night : R.drawable.london_overground;
        } else if (m.contains("tram")) {
            return R.drawable.tramlink;
        } else if (m.contains("dlr")) {
            return is_nightMode ? R.drawable.dlr_night : R.drawable.dlr;
        } else if (m.contains("rail")) {
            return getNationalRailIcon(is_nightMode);
        } else if (m.contains("bus")) {
            return R.drawable.transport_bus;
        } else {
            return getNationalRailIcon(is_nightMode);
        }
    }

    /**
     * Uses the same keyword order as getModeIcon but returns map pin drawables, and also treats
     * "tube" as underground. Buses get the generic pin and unmatched names the rail pin, with no
     * theme variants.
     */
    public static int getPinIcon(String mode_name) {
        String m = mode_name.toLowerCase();
        if (m.contains("underground") || m.contains("tube")) {
            return R.drawable.ic_pin_underground;
        } else if (m.contains("overground")) {
            return R.drawable.ic_pin_overground;
        } else if (m.contains("tram")) {
            return R.drawable.ic_pin_tram;
        } else if (m.contains("dlr")) {
            return R.drawable.ic_pin_dlr;
        } else if (m.contains("rail")) {
            return R.drawable.ic_pin_rail;
        } else if (m.contains("bus")) {
            return R.drawable.pin;
        } else {
            return R.drawable.ic_pin_rail;
        }
    }

    /**
     * Prefers the stop letter. Otherwise the platform name is used only when it consists solely of
     * ASCII letters, so "B" or "EB" qualify, while "2", "2a" or "Platform 1" give an empty label.
     */
    public static String getStopLabel(JourneyPoint point) {
        if(!TextUtils.isEmpty(point.stopLetter)) return point.stopLetter;
        if(!TextUtils.isEmpty(point.platformName) && point.platformName.matches("[a-zA-Z]+")) return point.platformName;
        return "";
    }

    /**
     * Prefixes the common name with the stop letter in brackets when one exists, so letter "K" and
     * name "Market Street" give "(K) Market Street". Without a letter the common name is returned
     * as it is, null included.
     */
    public static String getStopTitle(JourneyPoint point) {
        String text = point.commonName;
        if(!TextUtils.isEmpty(point.stopLetter)) text = "(".concat(point.stopLetter).concat(") ").concat(point.commonName);
        return text;
    }

    /**
     * Returns the appearance followed by " : " only when it equals "Crowding" ignoring case,
     * keeping the original casing, e.g. "CROWDING : ". Every other appearance gives an empty
     * prefix.
     */
    public static String getCrowdingPrefix(DisruptionV2 disruptionV2) {
        return disruptionV2.appearance.equalsIgnoreCase("Crowding") ? disruptionV2.appearance + " : " : "";
    }

    /**
     * For TAPI stops, an indicator longer than two characters is added to the name. "High Street"
     * with "Stand 4" becomes "High Street(Stand 4)". Shorter indicators are left to
     * getSpiText. Other stops return the name unchanged.
     */
    public static String getLocationDisplayName(LocationInfo locationInfo) {
        String name = locationInfo.mLocation_name;
        if(locationInfo.isTAPI()) {
            if(!TextUtils.isEmpty(locationInfo.mSPI)) {
                // Here the untrimmed length counts, so padding matters: " 4 " has length 3 and is
                // appended, while getSpiText trims it to "4" and returns that as well.
                if(locationInfo.mSPI.length() > 2) name = locationInfo.mLocation_name + "(" + locationInfo.mSPI + ")";
            }
        }

        return name;
    }

    /**
     * Complements getLocationDisplayName. For TAPI locations only a trimmed indicator of one or
     * two characters is returned, so " A " gives "A" and "Stand 4" gives "", because the longer
     * ones are already part of the display name. Other locations get the trimmed indicator
     * whatever its length.
     */
    public static String getSpiText(LocationInfo locationInfo) {
        if (locationInfo.isTAPI()) {
            // only short indicators are shown
            if (!TextUtils.isEmpty(locationInfo.mSPI.trim()) && locationInfo.mSPI.trim().length() <= 2) {
                return locationInfo.mSPI.trim();
            }
            return "";
        }
        return locationInfo.mSPI.trim();
    }

    /**
     * Looks up the platform's own status_bar_height dimension by name in the "android" package and
     * converts it to pixels. getIdentifier returns 0 when no such resource exists, and the method
     * then returns 0.
     */
    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Maps a place category slug to an icon by case-insensitive exact match. Null, empty and
     * unknown categories all get the meeting point icon, and several slugs share an icon, such as
     * "eat-drink" and "snacks-fast-food".
     */
    public static int getPlaceCategoryIcon(@Nullable String category) {
        if (category == null) {
            return R.drawable.ic_meeting_point;
        }
        if (category.equalsIgnoreCase("eat-drink")) {
            return R.drawable.ic_burger;
        } else if (category.equalsIgnoreCase("restaurant")) {
            return R.drawable.ic_dish;
        } else if (category.equalsIgnoreCase("coffee-tea")) {
            return R.drawable.ic_coffee;
        } else if (category.equalsIgnoreCase("snacks-fast-food")) {
            return R.drawable.ic_burger;
        } else if (category.equalsIgnoreCase("going-out")) {
            return R.drawable.ic_walk;
        } else if (category.equalsIgnoreCase("sights-museums")) {
            return R.drawable.ic_museum;
        } else if (category.equalsIgnoreCase("transport")) {
            return R.drawable.ic_menu_mybuses;
        } else if (category.equalsIgnoreCase("airport")) {
            return R.drawable.ic_travel;
        } else if (category.equalsIgnoreCase("accommodation")) {
            return R.drawable.ic_motel;
        } else if (category.equalsIgnoreCase("shopping")) {
            return R.drawable.ic_cart;
        } else if (category.equalsIgnoreCase("leisure-outdoor")) {
            return R.drawable.ic_park;
        } else if (category.equalsIgnoreCase("administrative-areas-buildings") ||
                category.equalsIgnoreCase("administrative-region")) {
            return R.drawable.ic_office_building;
        } else if (category.equalsIgnoreCase("natural-geographical")) {
            return R.drawable.ic_trees;
        } else if (category.equalsIgnoreCase("petrol-station")) {
            return R.drawable.ic_gas_station;
        } else if (category.equalsIgnoreCase("atm-bank-exchange")) {
            return R.drawable.ic_atm;
        } else if (category.equalsIgnoreCase("toilet-rest-area")) {
            return R.drawable.ic_bathroom;
        } else if (category.equalsIgnoreCase("hospital-health-care-facility")) {
            return R.drawable.ic_hospital;
        } else if (category.equalsIgnoreCase("city-town-village")) {
            return R.drawable.ic_cityscape;
        } else if (category.equalsIgnoreCase("railway-station")) {
            return R.drawable.ic_train;
        } else if (category.equalsIgnoreCase("street-square")) {
            return R.drawable.ic_street;
        } else if (category.equalsIgnoreCase("landmark-attraction")) {
            return R.drawable.ic_landmark;
        } else if (category.equalsIgnoreCase("hotel")) {
            return R.drawable.ic_hotel;
        } else if (category.equalsIgnoreCase("pharmacy")) {
            return R.drawable.ic_medicine;
        } else if (category.equalsIgnoreCase("service") ||
                category.equalsIgnoreCase("business-services")) {
            return R.drawable.ic_communication;
        }
        return R.drawable.ic_meeting_point;
    }

    /**
     * Normalises a bearing to a whole-degree string. Text made only of ASCII digits is returned
     * unchanged, e.g. "90" or "400". The eight compass points, abbreviated or spelled out with a
     * space ("NE", "north east"), become multiples of 45 from "0" to "315". Anything else,
     * including "-45", "12.5", "northeast" or an empty string, becomes "".
     */
    public static String directionToDegrees(String direction) {
        if (direction.matches("\\d+")) {
            //is numeric
        } else if (direction.equalsIgnoreCase("N") ||
                direction.equalsIgnoreCase("north")) {
            direction = "0";
        } else if (direction.equalsIgnoreCase("NE") ||
                direction.equalsIgnoreCase("north east")) {
            direction = "45";
        } else if (direction.equalsIgnoreCase("E") ||
                direction.equalsIgnoreCase("east")) {
            direction = "90";
        } else if (direction.equalsIgnoreCase("SE") ||
                direction.equalsIgnoreCase("south east")) {
            direction = "135";
        } else if (direction.equalsIgnoreCase("S") ||
                direction.equalsIgnoreCase("south")) {
            direction = "180";
        } else if (direction.equalsIgnoreCase("SW") ||
                direction.equalsIgnoreCase("south west")) {
            direction = "225";
        } else if (direction.equalsIgnoreCase("W") ||
                direction.equalsIgnoreCase("west")) {
            direction = "270";
        } else if (direction.equalsIgnoreCase("NW") ||
                direction.equalsIgnoreCase("north west")) {
            direction = "315";
        } else {
            direction = "";
        }

        return direction;
    }

    /**
     * Converts the bearing with directionToDegrees and picks the icon for the largest threshold
     * not above the angle. New-style icons use sixteen steps of roughly 22.5 degrees with day and
     * night variants: "SE" becomes 135 and picks the 135 icon, 100 picks the 90 icon and 350 the
     * 337 icon. Old-style icons use eight 45-degree steps with no theme variant. An empty or
     * unrecognised bearing falls through to a fixed default icon for the chosen style.
     */
    public static int getBusStopIcon(String bearing, Boolean isNewStyle, Boolean isNightMode) {
        if (!TextUtils.isEmpty(bearing)) {
            String degrees = directionToDegrees(bearing);
            if (!TextUtils.isEmpty(degrees)) {
                // Digit strings pass through directionToDegrees unchanged, so values above 359
                // land in the top bucket. A digit string too long for int makes parseInt throw
                // NumberFormatException, which is not caught here.
                int angle = Integer.parseInt(degrees);
                if (isNewStyle) {
                    if (angle >= 337) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_337_night : R.drawable.ic_bus_stop_337_day;
                    }
                    if (angle >= 315) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_315_night : R.drawable.ic_bus_stop_315_day;
                    }
                    if (angle >= 292) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_292_night : R.drawable.ic_bus_stop_292_day;
                    }
                    if (angle >= 270) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_270_night : R.drawable.ic_bus_stop_270_day;
                    }
                    if (angle >= 247) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_247_night : R.drawable.ic_bus_stop_247_day;
                    }
                    if (angle >= 225) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_225_night : R.drawable.ic_bus_stop_225_day;
                    }
                    if (angle >= 202) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_202_night : R.drawable.ic_bus_stop_202_day;
                    }
                    if (angle >= 180) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_180_night : R.drawable.ic_bus_stop_180_day;
                    }
                    if (angle >= 157) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_157_night : R.drawable.ic_bus_stop_157_day;
                    }
                    if (angle >= 135) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_135_night : R.drawable.ic_bus_stop_135_day;
                    }
                    if (angle >= 112) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_112_night : R.drawable.ic_bus_stop_112_day;
                    }
                    if (angle >= 90) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_90_night : R.drawable.ic_bus_stop_90_day;
                    }
                    if (angle >= 67) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_67_night : R.drawable.ic_bus_stop_67_day;
                    }
                    if (angle >= 45) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_45_night : R.drawable.ic_bus_stop_45_day;
                    }
                    if (angle >= 22) {
                        return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_22_night : R.drawable.ic_bus_stop_22_day;
                    }
                    return isNightMode.booleanValue() ? R.drawable.ic_bus_stop_0_night : R.drawable.ic_bus_stop_0_day;
                }
                if (angle >= 315) {
                    return R.drawable.ic_bus_stop_315;
                }
                if (angle >= 270) {
                    return R.drawable.ic_bus_stop_270;
                }
                if (angle >= 225) {
                    return R.drawable.ic_bus_stop_225;
                }
                if (angle >= 180) {
                    return R.drawable.ic_bus_stop_180;
                }
                if (angle >= 135) {
                    return R.drawable.ic_bus_stop_135;
                }
                if (angle >= 90) {
                    return R.drawable.ic_bus_stop_90;
                }
                if (angle >= 45) {
                    return R.drawable.ic_bus_stop_45;
                }
                return R.drawable.ic_bus_stop_0;
            }
        }
        return isNewStyle.booleanValue() ? R.drawable.ic_bus_stop_0_new : R.drawable.ic_bus_stop_none;
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Finds this process's name by scanning the running app processes for the entry whose pid
     * equals the current pid. Returns "" when the context is null, the activity manager is
     * unavailable or no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        if (context == null) {
            return "";
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.pid == android.os.Process.myPid()) {
                    return info.processName;
                }
            }
        }

        return "";
    }

    /**
     * Turns a one-letter bus status code, compared ignoring case, into a localised message from
     * string resources. Codes F, H and T, and any code not listed, leave the result empty;
     * hasNoBusStatus relies on that empty string.
     */
    public static String getBusStatusText(Context context, String status_text) {
        String status = "";
        if (status_text.equalsIgnoreCase("B")) {
            status = context.getString(R.string.bus_is_delayed);
        } else if (status_text.equalsIgnoreCase("D")) {
            status = context.getString(R.string.bus_is_delocated);
        } else if (status_text.equalsIgnoreCase("F") ||
                status_text.equalsIgnoreCase("H")) {
            //no status
        } else if (status_text.equalsIgnoreCase("I")) {
            status = context.getString(R.string.bus_is_immobilized);
        } else if (status_text.equalsIgnoreCase("N")) {
            status = context.getString(R.string.bus_is_neutralized);
        } else if (status_text.equalsIgnoreCase("R")) {
            status = context.getString(R.string.bus_with_radio_fault);
        } else if (status_text.equalsIgnoreCase("T")) {
            //no status
        } else if (status_text.equalsIgnoreCase("V")) {
            status = context.getString(R.string.service_diverted);
        }
        return status;
    }

    /**
     * Accepts an update when its mode is one of the ten listed mode names, ignoring case. Failing
     * that, it accepts one that carries a non-empty su_url, so a "coach" update passes only if
     * su_url is set.
     */
    public static boolean isRelevantUpdate(StatusUpdate statusUpdate) {
        return statusUpdate.modeName.equalsIgnoreCase("tube") ||
                statusUpdate.modeName.equalsIgnoreCase("overground") ||
                statusUpdate.modeName.equalsIgnoreCase("tflrail") ||
                statusUpdate.modeName.equalsIgnoreCase("elizabeth-line") ||
                statusUpdate.modeName.equalsIgnoreCase("dlr") ||
                statusUpdate.modeName.equalsIgnoreCase("river-bus") ||
                statusUpdate.modeName.equalsIgnoreCase("cable-car") ||
                statusUpdate.modeName.equalsIgnoreCase("national-rail") ||
                statusUpdate.modeName.equalsIgnoreCase("bus") ||
                statusUpdate.modeName.equalsIgnoreCase("tram") ||
                !TextUtils.isEmpty(statusUpdate.su_url);
    }

    /**
     * Resolves a line name or slug to its icon, colour resource, hex colour string and display
     * name, accepting several spellings per line ignoring case. For example, "hammersmith-city"
     * and "Hammersmith and City" both give "Hammersmith & City". Unmatched names go through the
     * two fallbacks at the end. parseRoutes uses colorStr and mode from here to build routes from
     * comma-separated keys.
     */
    public static TubeData getTubeLineData(String line_name, boolean is_nightMode) {
        TubeData tubeData = new TubeData();
        if (line_name.equalsIgnoreCase("bakerloo")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.underground_bakerloo_night :
                    R.drawable.underground_bakerloo;
            tubeData.colorResourceId = R.color.bakerloo_route;
            tubeData.colorStr = "#9F4E23";
            tubeData.mode = "Bakerloo";
        } else if (line_name.equalsIgnoreCase("central")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.underground_central_night :
                    R.drawable.underground_central;
            tubeData.colorResourceId = R.color.central_route;
            tubeData.colorStr = "#EA2326";
            tubeData.mode = "Central";
        } else if (line_name.equalsIgnoreCase("circle")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.underground_circle_night :
                    R.drawable.underground_circle;
            tubeData.colorResourceId = R.color.circle_route;
            tubeData.colorStr = "#F5DB0C";
            tubeData.mode = "Circle";
        } else if (line_name.equalsIgnoreCase("district")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.underground_district_night :
                    R.drawable.underground_district;
            tubeData.colorResourceId = R.color.district_route;
            tubeData.colorStr = "#0A8542";
            tubeData.mode = "District";
        } else if (line_name.equalsIgnoreCase("hammersmithandcity") ||
                line_name.equalsIgnoreCase("Hammersmith & City") ||
                line_name.equalsIgnoreCase("hammersmith-city") ||
                line_name.equalsIgnoreCase("Hammersmith and City")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.underground_hammersmithandcity_night :
                    R.drawable.underground_hammersmithandcity;
            tubeData.colorResourceId = R.color.hammersmith_route;
            tubeData.colorStr = "#F7AAB0";
            tubeData.mode = "Hammersmith & City";
        } else if (line_name.equalsIgnoreCase("jubilee")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.underground_jubilee_night :
                    R.drawable.underground_jubilee;
            tubeData.colorResourceId = R.color.jubilee_route;
            tubeData.colorStr = "#A1A597";
            tubeData.mode = "Jubilee";
        } else if (line_name.equalsIgnoreCase("metropolitan")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.underground_metropolitan_night :
                    R.drawable.underground_metropolitan;
            tubeData.colorResourceId = R.color.metropolitan_route;
            tubeData.colorStr = "#A71B4C";
            tubeData.mode = "Metropolitan";
        } else if (line_name.equalsIgnoreCase("northern")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.underground_northern_night :
                    R.drawable.underground_northern;
            tubeData.colorResourceId = R.color.northern_route;
            tubeData.colorStr = "#191305";
            tubeData.mode = "Northern";
        } else if (line_name.equalsIgnoreCase("piccadilly")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.underground_piccadilly_night :
                    R.drawable.underground_piccadilly;
            tubeData.colorResourceId = R.color.piccadilly_route;
            tubeData.colorStr = "#283B87";
            tubeData.mode = "Piccadilly";
        } else if (line_name.equalsIgnoreCase("victoria")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.underground_victoria_night :
                    R.drawable.underground_victoria;
            tubeData.colorResourceId = R.color.victoria_route;
            tubeData.colorStr = "#0FA3D1";
            tubeData.mode = "Victoria";
        } else if (line_name.equalsIgnoreCase("waterlooandcity") ||
                line_name.equalsIgnoreCase("Waterloo & City") ||
                line_name.equalsIgnoreCase("waterloo-city") ||
                line_name.equalsIgnoreCase("Waterloo and City")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.underground_waterloo_city_night :
                    R.drawable.underground_waterloo_city;
            tubeData.colorResourceId = R.color.waterloo_route;
            tubeData.colorStr = "#8CCDAD";
            tubeData.mode = "Waterloo & City";
        } else if (line_name.equalsIgnoreCase("London Overground") ||
                line_name.equalsIgnoreCase("london-overground")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.london_overground_night :
                    R.drawable.london_overground;
            tubeData.colorResourceId = R.color.overground_route;
            tubeData.colorStr = "#F47921";
            tubeData.mode = "London Overground";
        } else if (line_name.equalsIgnoreCase("London Underground") ||
                line_name.equalsIgnoreCase("london-underground")) {
            tubeData.imgResourceId = R.drawable.underground;
            tubeData.colorResourceId = R.color.underground;
            tubeData.colorStr = "#0018A3";
            tubeData.mode = "London Underground";
        } else if (line_name.equalsIgnoreCase("TfL Rail")) {
            tubeData.imgResourceId = R.drawable.elizabeth;
            tubeData.colorResourceId = R.color.elizabeth;
            tubeData.colorStr = "#1C3F95";
            tubeData.mode = "Elizabeth Line";
        } else if (line_name.equalsIgnoreCase("DLR")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.dlr_night : R.drawable.dlr;
            tubeData.colorResourceId = R.color.dlr;
            tubeData.colorStr = "#00A4A7";
            tubeData.mode = "DLR";
        } else if (line_name.equalsIgnoreCase("Tram")) {
            tubeData.imgResourceId = R.drawable.tramlink;
            tubeData.colorResourceId = R.color.tram_link;
            tubeData.colorStr = "#84B817";
            tubeData.mode = "Tram";
        } else if (line_name.equalsIgnoreCase("south-west-trains")) {
            tubeData.imgResourceId = getNationalRailIcon(is_nightMode);
            tubeData.colorResourceId = R.color.south_west_trains;
            tubeData.colorStr = "#F79D3F";
            tubeData.mode = "South West Trains";
        } else if (line_name.equalsIgnoreCase("arriva-trains-wales") ||
                line_name.equalsIgnoreCase("transport-for-wales") ||
                line_name.equalsIgnoreCase("Arriva Trains Wales") ||
                line_name.equalsIgnoreCase("Transport for Wales")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.arriva_trains_wales_night :
                    R.drawable.arriva_trains_wales;
            tubeData.colorResourceId = R.color.arriva_trains_wales;
            tubeData.colorStr = "#03B9B4";
            tubeData.mode = "Transport for Wales";
        } else if (line_name.equalsIgnoreCase("c2c")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.c2c_night : R.drawable.c2c;
            tubeData.colorResourceId = R.color.c2c;
            tubeData.colorStr = "#BD60A6";
            tubeData.mode = "c2c";
        } else if (line_name.equalsIgnoreCase("caledonian-sleeper") ||
                line_name.equalsIgnoreCase("Caledonian Sleeper")) {
            tubeData.imgResourceId = R.drawable.caledonian_sleeper;
            tubeData.colorResourceId = R.color.caledonian_sleeper;
            tubeData.colorStr = "#96AE81";
            tubeData.mode = "Caledonian Sleeper";
        } else if (line_name.equalsIgnoreCase("chiltern-railways")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.chiltern_railways_night : R.drawable.chiltern_railways;
            tubeData.colorResourceId = R.color.chiltern_railways;
            tubeData.colorStr = "#006DB7";
            tubeData.mode = "Chiltern Railways";
        } else if (line_name.equalsIgnoreCase("cross-country") ||
                line_name.equalsIgnoreCase("Cross Country")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.cross_country_night : R.drawable.cross_country;
            tubeData.colorResourceId = R.color.cross_country;
            tubeData.colorStr = "#9F366C";
            tubeData.mode = "CrossCountry";
        } else if (line_name.equalsIgnoreCase("east-midlands-trains") ||
                line_name.equalsIgnoreCase("East Midlands Trains")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.east_midlands_trains_night : R.drawable.east_midlands_trains;
            tubeData.colorResourceId = R.color.east_midlands_trains;
            tubeData.colorStr = "#F79D3F";
            tubeData.mode = "East Midlands Trains";
        } else if (line_name.equalsIgnoreCase("eurostar")) {
            tubeData.imgResourceId = R.drawable.eurostar;
            tubeData.colorResourceId = R.color.eurostar;
            tubeData.colorStr = "#FECA0A";
            tubeData.mode = "Eurostar";
        } else if (line_name.equalsIgnoreCase("first-hull-trains") ||
                line_name.equalsIgnoreCase("First Hull Trains")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.first_hull_trains_night : R.drawable.first_hull_trains;
            tubeData.colorResourceId = R.color.first_hull_trains;
            tubeData.colorStr = "#3D5DAA";
            tubeData.mode = "First Hull Trains";
        } else if (line_name.equalsIgnoreCase("first-transpennine-express") ||
                line_name.equalsIgnoreCase("First TransPennine Express")) {
            tubeData.imgResourceId = R.drawable.first_transpennine_express;
            tubeData.colorResourceId = R.color.transpennine_express;
            tubeData.colorStr = "#00A6E6";
            tubeData.mode = "First TransPennine Express";
        } else if (line_name.equalsIgnoreCase("gatwick-express") ||
                line_name.equalsIgnoreCase("Gatwick Express")) {
            tubeData.imgResourceId = R.drawable.gatwick_express_alt;
            tubeData.colorResourceId = R.color.gray_route;
            tubeData.colorStr = "#666666";
            tubeData.mode = "Gatwick Express";
        } else if (line_name.equalsIgnoreCase("grand-central") ||
                line_name.equalsIgnoreCase("Grand Central")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.grand_central_new_night : R.drawable.grand_central_new;
            tubeData.colorResourceId = R.color.grand_central;
            tubeData.colorStr = "#3F3F40";
            tubeData.mode = "Grand Central";
        } else if (line_name.equalsIgnoreCase("great-northern") ||
                line_name.equalsIgnoreCase("Great Northern")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.great_northern_night : R.drawable.great_northern_new;
            tubeData.colorResourceId = R.color.great_northern;
            tubeData.colorStr = "#67CBDF";
            tubeData.mode = "Great Northern";
        } else if (line_name.equalsIgnoreCase("great-western-railway") ||
                line_name.equalsIgnoreCase("Great Western Railway")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.great_western_railway_night : R.drawable.great_western_railway_new;
            tubeData.colorResourceId = R.color.great_western_railway;
            tubeData.colorStr = "#026642";
            tubeData.mode = "Great Western Railway";
        } else if (line_name.equalsIgnoreCase("greater-anglia") ||
                line_name.equalsIgnoreCase("Greater Anglia")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.greater_anglia_night : R.drawable.greater_anglia_new;
            tubeData.colorResourceId = R.color.greater_anglia;
            tubeData.colorStr = "#8a90a5";
            tubeData.mode = "Greater Anglia";
        } else if (line_name.equalsIgnoreCase("heathrow-express") ||
                line_name.equalsIgnoreCase("Heathrow Express")) {
            tubeData.imgResourceId = R.drawable.heathrow_express_new;
            tubeData.colorResourceId = R.color.heathrow_express;
            tubeData.colorStr = "#5ac4be";
            tubeData.mode = "Heathrow Express";
        } else if (line_name.equalsIgnoreCase("island-line") ||
                line_name.equalsIgnoreCase("Island Line")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.island_line_night : R.drawable.island_line;
            tubeData.colorResourceId = R.color.island_line_trains;
            tubeData.colorStr = "#F79D3F";
            tubeData.mode = "Island Line";
        } else if (line_name.equalsIgnoreCase("london-midland") ||
                line_name.equalsIgnoreCase("London Midland")) {
            tubeData.imgResourceId = R.drawable.london_midland;
            tubeData.colorResourceId = R.color.london_midland;
            tubeData.colorStr = "#78C470";
            tubeData.mode = "London Midland";
        } else if (line_name.equalsIgnoreCase("london-north-eastern-railway") ||
                line_name.equalsIgnoreCase("London North Eastern Railway")) {
            tubeData.imgResourceId = R.drawable.london_midland;
            tubeData.colorResourceId = R.color.gray_route;
            tubeData.colorStr = "#666666";
            tubeData.mode = "London North Eastern Railway";
        } else if (line_name.equalsIgnoreCase("merseyrail")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.merseyrail_night : R.drawable.merseyrail;
            tubeData.colorResourceId = R.color.mersey_rail;
            tubeData.colorStr = "#FECA0A";
            tubeData.mode = "Merseyrail";
        } else if (line_name.equalsIgnoreCase("northern-rail") ||
                line_name.equalsIgnoreCase("Northern Rail")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.northern_rail_night : R.drawable.northern_rail;
            tubeData.colorResourceId = R.color.northern_rail;
            tubeData.colorStr = "#262262";
            tubeData.mode = "Northern Rail";
        } else if (line_name.equalsIgnoreCase("scotrail")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.scotrail_night : R.drawable.scotrail;
            tubeData.colorResourceId = R.color.abellio_scotrail;
            tubeData.colorStr = "#0166B3";
            tubeData.mode = "ScotRail";
        } else if (line_name.equalsIgnoreCase("south-western-railway") ||
                line_name.equalsIgnoreCase("South Western Railway")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.south_western_railway_night : R.drawable.south_western_railway;
            tubeData.colorResourceId = R.color.abellio_scotrail;
            tubeData.colorStr = "#0166B3";
            tubeData.mode = "South Western Railway";
        } else if (line_name.equalsIgnoreCase("southeastern")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.southeastern_night : R.drawable.southeastern;
            tubeData.colorResourceId = R.color.southeastern;
            tubeData.colorStr = "#0166B3";
            tubeData.mode = "Southeastern";
        } else if (line_name.equalsIgnoreCase("southern")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.southern_night : R.drawable.southern;
            tubeData.colorResourceId = R.color.southern;
            tubeData.colorStr = "#81BAAF";
            tubeData.mode = "Southern";
        } else if (line_name.equalsIgnoreCase("thameslink") ||
                line_name.equalsIgnoreCase("Thameslink")) {
            tubeData.imgResourceId = is_nightMode ? R.drawable.thameslink_night : R.drawable.thameslink;
            tubeData.colorResourceId = R.color.thameslink;
            tubeData.colorStr = "#D44A9A";
            tubeData.mode = "Thameslink";
        } else if (line_name.equalsIgnoreCase("virgin-trains") ||
                line_name.equalsIgnoreCase("Virgin Trains")) {
            tubeData.imgResourceId = R.drawable.virgin_trains;
            tubeData.colorResourceId = R.color.virgin_trains;
            tubeData.colorStr = "#F04D22";
            tubeData.mode = "Virgin Trains";
        } else if (line_name.equalsIgnoreCase("virgin-trains-east-coast") ||
                line_name.equalsIgnoreCase("Virgin Trains East Coast")) {
            tubeData.imgResourceId = R.drawable.virgin_trains;
            tubeData.colorResourceId = R.color.virgin_trains_east_coast;
            tubeData.colorStr = "#F04D22";
            tubeData.mode = "Virgin Trains East Coast";
        } else if (line_name.equalsIgnoreCase("west-midlands-trains") ||
                line_name.equalsIgnoreCase("West Midlands Trains")) {
            tubeData.imgResourceId = is_nightMode ?
                    R.drawable.west_midlands_trains_night : R.drawable.west_midlands_trains;
            tubeData.colorResourceId = R.color.gray_route;
            tubeData.colorStr = "#666666";
            tubeData.mode = "West Midlands Trains";
        } else if (line_name.equalsIgnoreCase("heathrow-connect") ||
                line_name.equalsIgnoreCase("Heathrow Connect")) {
            tubeData.imgResourceId = R.drawable.heathrow_express_new;
            tubeData.colorResourceId = R.color.heathrow_connect;
            tubeData.colorStr = "#f3858e";
            tubeData.mode = "Heathrow Connect";
        } else if (line_name.length() < 5 && line_name.matches(".*\\d+.*")) {
            //probably a bus
            tubeData.imgResourceId = R.drawable.bus_red;
            tubeData.colorResourceId = R.color.red;
            tubeData.colorStr = "#FF0000";
            tubeData.mode = line_name.toUpperCase();
        } else {
            // The last fallback uses the themed national rail icon and the gray colour resource.
            // It capitalises the first letter and turns hyphens into spaces, so "some-line"
            // becomes "Some line".
            tubeData.imgResourceId = getNationalRailIcon(is_nightMode);
            tubeData.colorResourceId = R.color.gray_route;
            tubeData.colorStr = "#FF0000";
            tubeData.mode = capitalize(line_name).replace("-"," ");
        }
        return tubeData;
    }

    /**
     * Builds a stop page URL of the form base/mode/stop/id/name. Empty modes give "". Two or more
     * comma-separated modes use the segment "hub" without checking the name. A single mode needs a
     * non-empty name and is slugged by turning spaces into hyphens, dropping apostrophes and
     * lower-casing. The name is slugged the same way, so modes "tube", id "X1" and name "King's
     * Cross" end in "/tube/stop/X1/kings-cross".
     */
    public static String buildTflStopUrl(TubeLine line) {
        if (TextUtils.isEmpty(line.modes)) {
            return "";
        } else {
            String urlMode = "";
            // The split does not trim, and only the number of parts matters here, so "tube, dlr"
            // already counts as two modes.
            String[] modes = line.modes.split(",");
            if (modes.length > 1) {
                urlMode = "hub";
            } else {
                if (TextUtils.isEmpty(line.name)) {
                    return "";
                } else {
                    urlMode = line.modes
                            .replace(" ", "-")
                            .replace("'", "")
                            .toLowerCase();
                }
            }

            return "https://tfl.gov.uk/" + urlMode + "/stop/"
                    + line.id + "/" + line.name
                    .replace(" ", "-")
                    .replace("'", "")
                    .toLowerCase();
        }
    }

    /**
     * Maps a line name, ignoring case, to a fixed handle string; "Northern" maps to an empty
     * handle. Null or empty input becomes "", matches no branch and drops into the final fallback.
     * For unlisted names the "rail" check is case-sensitive. So "national rail" takes the rail
     * handle, while "National Rail", which only contains "Rail", takes the bus handle, and so does
     * the empty name.
     */
    public static String getLineHandle(String lineName) {
        String name = TextUtils.isEmpty(lineName) ? "" : lineName;
        if (name.equalsIgnoreCase("Bakerloo")) {
            name = "bakerlooline";
        } else if (name.equalsIgnoreCase("Central")) {
            name = "centralline";
        } else if (name.equalsIgnoreCase("Circle")) {
            name = "circleline";
        } else if (name.equalsIgnoreCase("District")) {
            name = "districtline";
        } else if (name.equalsIgnoreCase("Hammersmith & City")) {
            name = "hamandcityline";
        } else if (name.equalsIgnoreCase("Jubilee")) {
            name = "jubileeline";
        } else if (name.equalsIgnoreCase("Metropolitan")) {
            name = "metline";
        } else if (name.equalsIgnoreCase("Northern")) {
            name = "";
        } else if (name.equalsIgnoreCase("Piccadilly")) {
            name = "piccadillyline";
        } else if (name.equalsIgnoreCase("Victoria")) {
            name = "victorialine";
        } else if (name.equalsIgnoreCase("Waterloo & City")) {
            name = "wlooandcityline";
        } else if (name.equalsIgnoreCase("London Overground")) {
            name = "LDNOverground";
        } else if (name.equalsIgnoreCase("DLR")) {
            name = "LondonDLR";
        } else if (name.equalsIgnoreCase("Tram")) {
            name = "TramsLondon";
        } else if (name.equalsIgnoreCase("Tfl Rail")) {
            name = "Elizabeth Line";
        } else if (name.equalsIgnoreCase("Emirates Air Line")) {
            name = "emiratesairldn";
        } else if (name.equalsIgnoreCase("RB1") ||
                name.equalsIgnoreCase("RB1X") ||
                name.equalsIgnoreCase("RB2") ||
                name.equalsIgnoreCase("RB4") ||
                name.equalsIgnoreCase("RB5") ||
                name.equalsIgnoreCase("RB6")) {
            name = "thamesclippers";
        } else if (name.equalsIgnoreCase("Woolwich Ferry")) {
            name = "woolwichferries";
        } else if (name.equalsIgnoreCase("Arriva Trains Wales") ||
                name.equalsIgnoreCase("Transport for Wales")) {
            name = "ArrivaTW";
        } else if (name.equalsIgnoreCase("c2c")) {
            name = "c2c_Rail";
        } else if (name.equalsIgnoreCase("Chiltern Railways")) {
            name = "chilternrailway";
        } else if (name.equalsIgnoreCase("Cross Country")) {
            name = "CrossCountryUK";
        } else if (name.equalsIgnoreCase("East Midlands Trains")) {
            name = "EMTrains";
        } else if (name.equalsIgnoreCase("First Hull Trains")) {
            name = "firsthtrains";
        } else if (name.equalsIgnoreCase("First TransPennine Express")) {
            name = "TPEAssist";
        } else if (name.equalsIgnoreCase("Gatwick Express")) {
            name = "GatwickExpress";
        } else if (name.equalsIgnoreCase("Grand Central")) {
            name = "GC_Rail";
        } else if (name.equalsIgnoreCase("Greater Anglia")) {
            name = "greateranglia";
        } else if (name.equalsIgnoreCase("Great Northern")) {
            name = "GNRailUK";
        } else if (name.equalsIgnoreCase("Great Western Railway")) {
            name = "GWRHelp";
        } else if (name.equalsIgnoreCase("Heathrow Express")) {
            name = "heathrowexpress";
        } else if (name.equalsIgnoreCase("Island Line")) {
            name = "nationalrailenq";
        } else if (name.equalsIgnoreCase("London North Eastern Railway")) {
            name = "lner";
        } else if (name.equalsIgnoreCase("Merseyrail")) {
            name = "merseyrail";
        } else if (name.equalsIgnoreCase("Northern Rail")) {
            name = "northernassist";
        } else if (name.equalsIgnoreCase("ScotRail")) {
            name = "scotrail";
        } else if (name.equalsIgnoreCase("Southeastern")) {
            name = "Se_Railway";
        } else if (name.equalsIgnoreCase("Southern")) {
            name = "SouthernRailUK";
        } else if (name.equalsIgnoreCase("South Western Railway")) {
            name = "sw_help";
        } else if (name.equalsIgnoreCase("Thameslink")) {
            name = "TLRailUK";
        } else if (name.equalsIgnoreCase("Virgin Trains")) {
            name = "VirginTrains";
        } else if (name.equalsIgnoreCase("West Midlands Trains")) {
            name = "westmidrailway";
        } else {
            if (!name.contains("rail")) {
                //bus lines
                name = "tflbusalerts";
            } else {
                //probably a national rail line
                name = "nationalrailenq";
            }
        }

        return name;
    }

    /**
     * Rasterises a drawable at its intrinsic pixel size into an ARGB_8888 bitmap and wraps it as a
     * map marker descriptor. Bounds are set to the full canvas before drawing so the drawable
     * fills the bitmap exactly. A drawable with no intrinsic size, such as a plain colour, reports
     * -1, and Bitmap.createBitmap then throws.
     */
    public static BitmapDescriptor createMarkerIcon(Context context,
                                                    @DrawableRes int drawableId) {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(
                context.getResources(), drawableId, null);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Uses the activity's default display and its real metrics, so the width includes system
     * decoration areas. Returns -1 only when no display is returned; getRealMetrics needs API 17,
     * matching the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getScreenWidth(Activity activity){
        int screenWidth = -1;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        if(display != null) {
            display.getRealMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
        }

        return screenWidth;
    }

    /**
     * Draws a white, horizontally centred route label on a copy of a bitmap resource and returns
     * the copy. The decoded bitmap is copied as mutable ARGB_8888 because a Canvas can only draw
     * into a mutable bitmap. The text starts at 7 dp and is shrunk when too wide.
     */
    public static Bitmap drawLabelOnBitmap(Context context, int resId, String routeLabel) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dpToPx(context, 7));

        final Rect bounds = new Rect();
        paint.getTextBounds(routeLabel, 0, routeLabel.length(), bounds);

        Canvas canvas = new Canvas(bitmap);
        // The anchor is the horizontal centre moved two pixels left, and Align.CENTER centres the
        // text on it.
        int xPos = (canvas.getWidth() / 2) - 2;
        // Places the baseline so the ascent-to-descent band is vertically centred. Ascent is
        // negative, so with height 40, ascent -8 and descent 2 the baseline is 20 - (-6 / 2) = 23.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        // Bounds were measured at the starting size. When the text would not fit within a 4 px
        // margin, the size is scaled by the available width over the measured width. For a 40 px
        // bitmap and text 54 px wide that is 36/54, two thirds of the size. The baseline is
        // recomputed for the smaller font metrics.
        if(bounds.width() >= canvas.getWidth()-4) {
            paint.setTextSize(paint.getTextSize() * (canvas.getWidth() - 4) / (float) bounds.width());
            yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        }

        canvas.drawText(routeLabel, xPos, yPos, paint);

        return bitmap;
    }

    /**
     * Off-peak wins when both flags are 1, and both 0 means an anytime fare. Any other
     * combination, such as a flag of 2 with the other at 0, returns an empty label.
     */
    public static String getFareLabel(Fare fare) {
        String label = "";
        if (fare.offPeak == 1) {
            label = "Off peak fare";
        } else if (fare.peak == 1) {
            label = "Peak fare";
        } else if (fare.offPeak == 0 && fare.peak == 0) {
            label = "Anytime fare";
        }

        return label;
    }

    /**
     * Returns a drawable resource name, not an id, for a status update's line name, compared
     * ignoring case; getDrawableId turns such a name into an id. Lines with a night variant return
     * a name ending in "_night" when is_nightMode is set. When no line name matches, the mode
     * decides. Bus chooses its icon by is_dayMode rather than is_nightMode, river-bus has a single
     * icon, and everything else gets the themed national rail icon.
     */
    public static String getStatusIconName(StatusUpdate statusUpdate, boolean is_dayMode, boolean is_nightMode) {
        String icon = "";

        if (statusUpdate.name.equalsIgnoreCase("Express bus")) {
            icon = "transport_express_bus";
        } else if (statusUpdate.name.equalsIgnoreCase("TfL Rail")) {
            icon = is_nightMode ? "elizabeth_night" : "elizabeth";
        } else if (statusUpdate.name.equalsIgnoreCase("London Overground")) {
            icon = is_nightMode ? "london_overground_night" : "london_overground";
        } else if (statusUpdate.name.equalsIgnoreCase("Victoria")) {
            icon = is_nightMode ? "underground_victoria_night" : "underground_victoria";
        } else if (statusUpdate.name.equalsIgnoreCase("Bakerloo")) {
            icon = is_nightMode ? "underground_bakerloo_night" : "underground_bakerloo";
        } else if (statusUpdate.name.equalsIgnoreCase("Piccadilly")) {
            icon = is_nightMode ? "underground_piccadilly_night" : "underground_piccadilly";
        } else if (statusUpdate.name.equalsIgnoreCase("Central")) {
            icon = is_nightMode ? "underground_central_night" : "underground_central";
        } else if (statusUpdate.name.equalsIgnoreCase("Circle")) {
            icon = is_nightMode ? "underground_circle_night" : "underground_circle";
        } else if (statusUpdate.name.equalsIgnoreCase("District")) {
            icon = is_nightMode ? "underground_district_night" : "underground_district";
        } else if (statusUpdate.name.equalsIgnoreCase("Hammersmith & City")) {
            icon = is_nightMode ? "underground_hammersmithandcity_night" : "underground_hammersmithandcity";
        } else if (statusUpdate.name.equalsIgnoreCase("Jubilee")) {
            icon = is_nightMode ? "underground_jubilee_night" : "underground_jubilee";
        } else if (statusUpdate.name.equalsIgnoreCase("elizabeth line")) {
            icon = is_nightMode ? "elizabeth_night" : "elizabeth";
        } else if (statusUpdate.name.equalsIgnoreCase("Metropolitan")) {
            icon = is_nightMode ? "underground_metropolitan_night" : "underground_metropolitan";
        } else if (statusUpdate.name.equalsIgnoreCase("Northern")) {
            icon = is_nightMode ? "underground_northern_night" : "underground_northern";
        } else if (statusUpdate.name.equalsIgnoreCase("Waterloo & City")) {
            icon = is_nightMode ? "underground_waterloo_city_night" : "underground_waterloo_city";
        } else if (statusUpdate.name.equalsIgnoreCase("Wheelchair Access")) {
            icon = "wheelchair_access_icon";
        } else if (statusUpdate.name.equalsIgnoreCase("DLR")) {
            icon = is_nightMode ? "dlr_night" : "dlr";
        } else if (statusUpdate.name.equalsIgnoreCase("Air-Line")) {
            icon = "emirate_air_line";
        } else if (statusUpdate.name.equalsIgnoreCase("TramLink") || statusUpdate.name.equalsIgnoreCase("Tram")) {
            icon = "tramlink";
        } else if (statusUpdate.name.equalsIgnoreCase("Emirates Air Line")) {
            icon = "emirate_air_line";
        } else if (statusUpdate.name.equalsIgnoreCase("Arriva Trains Wales") || statusUpdate.name.equalsIgnoreCase("Transport for Wales")) {
            icon = is_nightMode ? "arriva_trains_wales_night" : "arriva_trains_wales";
        } else if (statusUpdate.name.equalsIgnoreCase("c2c")) {
            icon = is_nightMode ? "c2c_night" : "c2c";
        } else if (statusUpdate.name.equalsIgnoreCase("Chiltern Railways")) {
            icon = is_nightMode ? "chiltern_railways_night" : "chiltern_railways";
        } else if (statusUpdate.name.equalsIgnoreCase("Cross Country")) {
            icon = is_nightMode ? "cross_country_night" : "cross_country";
        } else if (statusUpdate.name.equalsIgnoreCase("East Midlands Trains")) {
            icon = is_nightMode ? "east_midlands_trains_night" : "east_midlands_trains";
        } else if (statusUpdate.name.equalsIgnoreCase("First Hull Trains")) {
            icon = is_nightMode ? "first_hull_trains_night" : "first_hull_trains";
        } else if (statusUpdate.name.equalsIgnoreCase("First TransPennine Express")) {
            icon = is_nightMode ? "first_transpennine_express_night" : "first_transpennine_express";
        } else if (statusUpdate.name.equalsIgnoreCase("Gatwick Express")) {
            icon = is_nightMode ? "gatwick_express_alt_night" : "gatwick_express_alt";
        } else if (statusUpdate.name.equalsIgnoreCase("Grand Central")) {
            icon = is_nightMode ? "grand_central_new_night" : "grand_central_new";
        } else if (statusUpdate.name.equalsIgnoreCase("Greater Anglia")) {
            icon = is_nightMode ? "greater_anglia_night" : "greater_anglia_new";
        } else if (statusUpdate.name.equalsIgnoreCase("Great Northern")) {
            icon = is_nightMode ? "great_northern_night" : "great_northern_new";
        } else if (statusUpdate.name.equalsIgnoreCase("Great Western Railway")) {
            icon = is_nightMode ? "great_western_railway_night" : "great_western_railway_new";
        } else if (statusUpdate.name.equalsIgnoreCase("Heathrow Express")) {
            icon = is_nightMode ? "heathrow_express_night" : "heathrow_express_new";
        } else if (statusUpdate.name.equalsIgnoreCase("Island Line")) {
            icon = is_nightMode ? "island_line_night" : "island_line";
        } else if (statusUpdate.name.equalsIgnoreCase("London North Eastern Railway")) {
            icon = is_nightMode ? "london_north_eastern_railway_night" : "london_north_eastern_railway";
        } else if (statusUpdate.name.equalsIgnoreCase("Merseyrail")) {
            icon = is_nightMode ? "merseyrail_night" : "merseyrail";
        } else if (statusUpdate.name.equalsIgnoreCase("Northern Rail")) {
            icon = is_nightMode ? "northern_rail_night" : "northern_rail";
        } else if (statusUpdate.name.equalsIgnoreCase("ScotRail")) {
            icon = is_nightMode ? "scotrail_night" : "scotrail";
        } else if (statusUpdate.name.equalsIgnoreCase("Southeastern")) {
            icon = is_nightMode ? "southeastern_night" : "southeastern";
        } else if (statusUpdate.name.equalsIgnoreCase("Southern")) {
            icon = is_nightMode ? "southern_night" : "southern";
        } else if (statusUpdate.name.equalsIgnoreCase("South Western Railway")) {
            icon = is_nightMode ? "south_western_railway_night" : "south_western_railway";
        } else if (statusUpdate.name.equalsIgnoreCase("Thameslink")) {
            icon = is_nightMode ? "thameslink_night" : "thameslink";
        } else if (statusUpdate.name.equalsIgnoreCase("Virgin Trains")) {
            icon = "virgin_trains";
        } else if (statusUpdate.name.equalsIgnoreCase("West Midlands Trains")) {
            icon = is_nightMode ? "west_midlands_trains_night" : "west_midlands_trains";
        } else {
            if(!TextUtils.isEmpty(statusUpdate.modeName) && statusUpdate.modeName.equalsIgnoreCase("bus")) {
                icon = is_dayMode ? "ic_bus_red" : "transport_bus";
            } else if(!TextUtils.isEmpty(statusUpdate.modeName) && statusUpdate.modeName.equalsIgnoreCase("river-bus")) {
                icon = "transport_river_bus";
            } else {
                icon = is_nightMode ? "transport_national_rail_new_night" : "transport_national_rail_new";
            }
        }

        return icon;
    }

    /**
     * True exactly when getBusStatusText yields an empty message, which happens for codes F, H and
     * T and any unlisted code, compared ignoring case.
     */
    public static boolean hasNoBusStatus(Context context, String status_text) {
        return TextUtils.isEmpty(getBusStatusText(context, status_text));
    }

    /**
     * Treats the amount as hundredths and prints two decimals with a UK decimal point, regardless
     * of the device locale. So 250 gives "2.50", 5 gives "0.05" and -150 gives "-1.50". The
     * division is in float, so very large amounts lose precision.
     */
    public static String formatPrice(int fare) {
        float price = fare / 100f;
        return String.format(Locale.UK,"%.2f", price);
    }

    /**
     * Asks the advertising ID client for this device's ID. The call blocks and the client rejects
     * main-thread use, so call it from a background thread. A null or empty ID falls back to
     * getAndroidId, and Play services failures surface as the declared checked exceptions.
     */
    public static String getAdvertisingId(Context context) throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        String id = info.getId();

        return TextUtils.isEmpty(id) ? getAndroidId(context) : id;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Converts density-independent pixels to an unrounded float using the current display metrics,
     * so 7 dp at density 2.625 gives 18.375. dpToPx gives the rounded int instead.
     */
    public static float dpToPxFloat(Context context, int dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp , r.getDisplayMetrics());
    }

    /**
     * Returns the density scale from the activity display's real metrics, or -1 when the activity
     * has no display. Activity.getDisplay needs API 30, which the annotation records.
     */
    @RequiresApi(api = 30)
    public static float getScreenDensity(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = activity.getDisplay();
        if (display != null) {
            display.getRealMetrics(displayMetrics);
            return displayMetrics.density;
        }
        return -1;
    }

    /**
     * Adds 0.5 before truncating, so positive results round to the nearest pixel. 7 dp at density
     * 2.625 is 18.375 and gives 18, while at density 3.5 it is 24.5 and gives 25.
     */
    public static int dpToPx(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Package-private. Returns the SSID only while Wi-Fi is enabled and the supplicant state maps
     * to CONNECTED or OBTAINING_IPADDR. Double quotes are stripped, so a quoted "Home" becomes
     * Home. Every other case, including a null context, returns "". The Wi-Fi service is taken
     * from the application context.
     */
    static String getWifiSsid(Context context) {
        if (context != null) {
            WifiManager wifiManager =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    NetworkInfo.DetailedState state =
                            WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        return wifiInfo.getSSID().replace("\"", "");
                    }
                }
            }
        }
        return "";
    }

    /**
     * Before API 23 only the one-argument getColor exists. From API 23 the overload that takes a
     * theme is called with null, so neither path resolves colours against a theme.
     */
    public static int getColorCompat(Context context, int resId) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColor(resId);
        } else {
            return context.getResources().getColor(resId, null);
        }
    }

    /**
     * Accepts text that parses as a JSON object or, failing that, as a JSON array. So "{}" and
     * "[1,2]" return true, while "abc" and "" return false. The parsed value is discarded;
     * parseRoutes uses this check to choose between its two input formats.
     */
    public static boolean isJson(String str) {
        try {
            new JSONObject(str);
        } catch (JSONException e) {
            try {
                new JSONArray(str);
            } catch (JSONException ex) {
                return false;
            }
        }

        return true;
    }

    public static boolean isSecureUrl(String url) {
        return url.startsWith("https:");
    }

    /**
     * Upper-cases only the first character and leaves the rest as is, so "great-line" gives
     * "Great-line". Null and empty strings are returned unchanged.
     */
    public static String capitalize(String line) {
        if(line != null && line.length() != 0) return line.substring(0, 1).toUpperCase() + line.substring(1);
        else return line;
    }

    /**
     * Masks the night bits of the current configuration's uiMode. Only UI_MODE_NIGHT_YES returns
     * true; both NO and the undefined state return false.
     */
    public static Boolean isDarkMode(Context context) {
        switch (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns true whenever the connectivity manager reports any active network info. It does not
     * check whether that network is connected or can reach the internet.
     */
    public static boolean isNetworkAvailable(Context c) {
        boolean network = false;

        ConnectivityManager cm = (ConnectivityManager)
                c.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null && cm.getActiveNetworkInfo() != null) {
            network = true;
        }

        return network;
    }

    /**
     * Divides by the fixed divisor, so 2500 metres gives about 1.55; formatDistance prints this
     * value with two decimals.
     */
    public static double metersToMiles(double meters) {
        return meters / 1609.3440057765;
    }

    /**
     * On API 24 and later the flag overload is called in legacy mode; older releases only have the
     * one-argument form.
     */
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }

    /**
     * Asks the platform geocoder for at most one address at the coordinates and joins its address
     * lines with newlines, trimming the last one. Any failure gives "" after printing the trace,
     * including an unavailable service, a network error or an empty result list, where get(0)
     * throws. The lookup blocks, so call it off the main thread.
     */
    public static String reverseGeocode(Context context, double latitude, double longitude) {
        String addressText = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                Address address = addresses.get(0);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    builder.append(address.getAddressLine(i));
                    builder.append("\n");
                }
                addressText = builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return addressText.trim();
    }

    /**
     * Applies form URL encoding in UTF-8, so spaces become "+" rather than "%20", and "a b&c"
     * becomes "a+b%26c". The checked exception cannot occur for UTF-8 but callers must still
     * handle it.
     */
    public static String urlEncode(String str) throws UnsupportedEncodingException {
        return URLEncoder.encode(str, "UTF-8");
    }

    /**
     * Resolves a drawable resource name, such as those returned by getStatusIconName, to its id in
     * this app's package. An unknown name gives 0.
     */
    public static int getDrawableId(Context context, String resId) {
        return context.getResources().getIdentifier(resId, "drawable", context.getPackageName());
    }

    public static void hideKeyboard(Activity activity) {
        // Only when a view has focus
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The focused view's window token tells the input method which window's keyboard
                // to hide; flag 0 hides it however it was shown.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. Each query has its own
     * try block, so an exception from one provider is logged and the other is still checked. A
     * missing location manager leaves both false.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            if (lm != null) {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
            Logger.error("Location", "GPS_PROVIDER not available", ex);
        }

        try {
            if (lm != null) {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            Logger.error("Location", "NETWORK_PROVIDER not available", ex);
        }

        return gps_enabled || network_enabled;
    }

    /**
     * Looks up the action button inside the snackbar's view by the Material library's
     * snackbar_action id and sets its text to the app's yellow colour resource.
     */
    public static void styleSnackbarAction(Context context, Snackbar snackbar) {
        final View snackbarView = snackbar.getView();
        Button textView = snackbarView.findViewById(R.id.snackbar_action);
        textView.setTextColor(ContextCompat.getColor(context, R.color.yellow));
    }

    /**
     * Moves a point along a great circle on a sphere of the given mean radius. The angular
     * distance is metres divided by the radius, and the destination formulas give the new latitude
     * and longitude in radians, which are converted back to degrees. From 0,0 with bearing 0 and
     * about 111195 m, d/R is about 0.01745 rad, so the result is about 1,0. The local R shadows
     * the generated resource class inside this method.
     */
    public static LatLng offsetLatLng(LatLng start, double meters, double bearing) {
        final double R = 6371009; // Radius of the Earth in m
        double brng = Math.toRadians(bearing); // Bearing in radians
        double d = meters; // Distance in m

        double lat2 = Math.asin(Math.sin(Math.toRadians(start.latitude)) * Math.cos(d / R) + Math.cos(Math.toRadians(start.latitude)) * Math.sin(d / R) * Math.cos(brng));
        double lon2 = Math.toRadians(start.longitude) + Math.atan2(Math.sin(brng) * Math.sin(d / R) * Math.cos(Math.toRadians(start.latitude)), Math.cos(d / R) - Math.sin(Math.toRadians(start.latitude)) * Math.sin(lat2));

        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Treats the input as JSON arrays written back to back, possibly separated by line breaks. It
     * strips CR and LF, opens an outer array, puts a comma after every "]" and removes the
     * trailing comma, also when a ",null" follows it. Tracing "[1]\n[2]": it becomes "[[1][2]",
     * then "[[1],[2],]", then "[[1],[2]]", whose length 2 minus one gives 1. Null, empty or still
     * unparseable input returns 0.
     */
    public static int countJourneyItems(String journeys) {
        if(journeys == null || journeys.equals("")) return 0;

        try {
            journeys = journeys.replaceAll("(\\r|\\n)", "");
            journeys = "[" + journeys;
            journeys = journeys.replace("]", "],") + "]";
            journeys = journeys.replace("],]", "]]").replace("],null]", "]]");

            JSONArray list = new JSONArray(journeys);
            return list.length() - 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the element count of a JSON array string. Null, empty and unparseable input,
     * including a JSON object, all give 0.
     */
    public static int countJsonArray(String stopInfo) {
        if(stopInfo == null || stopInfo.equals("")) return 0;

        try {
            JSONArray list = new JSONArray(stopInfo);
            return list.length();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds Route objects from either a JSON array of route objects or a plain comma-separated
     * list of line keys, chosen with isJson. Null or empty input gives an empty list. An exception
     * part way through is printed, and the routes added before it are still returned.
     */
    public static ArrayList<Route> parseRoutes(String routes) {
        ArrayList<Route> arrayList = new ArrayList<>();
        try {
            if(!TextUtils.isEmpty(routes)) {
                if(isJson(routes)) {
                    // JSON array of routes
                    JSONArray jsonArray = new JSONArray(routes);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        Route route = new Route();
                        // Names are HTML-decoded, so "A &amp; B" becomes "A & B". A null "n" gives
                        // an empty name.
                        route.name = jsonObject.isNull("n") ? "" : Html.fromHtml(jsonObject.getString("n")).toString();
                        route.id = jsonObject.isNull("id") ? "" : jsonObject.getString("id");
                        // Each colour has a default when its key is null, and a value without "#"
                        // gets one prefixed. So "ff0000" becomes "#ff0000", while "#ff0000" is
                        // kept.
                        route.bc_c0 = jsonObject.isNull("c0") ? "#d30a2e" : jsonObject.getString("c0").contains("#") ? jsonObject.getString("c0") : "#" + jsonObject.getString("c0");
                        route.tc_c1 = jsonObject.isNull("c1") ? "#ffffff" : jsonObject.getString("c1").contains("#") ? jsonObject.getString("c1") : "#" + jsonObject.getString("c1");

                        arrayList.add(route);
                    }
                } else {
                    // comma-separated line ids
                    String[] allKeys = routes.split(",");
                    // Keys are used exactly as split, without trimming. In "central, victoria" the
                    // second key " victoria" misses its entry in getTubeLineData and takes the
                    // generic fallback, keeping its leading space in the name.
                    for (String key : allKeys) {
                        // Day mode is requested because only the hex colour and display name are
                        // read from the result.
                        TubeData tubedata = getTubeLineData(key, false);

                        Route route = new Route();
                        route.name = tubedata.mode;
                        route.id = key;
                        route.bc_c0 = tubedata.colorStr;
                        route.tc_c1 = "#ffffff";

                        arrayList.add(route);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrayList;
    }

    /**
     * Measures the distance in metres with Location.distanceBetween. Under 1000 m the raw float is
     * printed with " m" and all its digits, e.g. "523.4567 m". From 1000 m up it prints two
     * decimals in the default locale. That is kilometres when the selected region's r value equals
     * Ontario or Montreal ignoring case, and miles otherwise, so 2500 m gives "2.50 km" or "1.55
     * mi".
     */
    public static String formatDistance(Context context,
                                        double from_latitude, double from_longitude,
                                        double to_latitude, double to_longitude) {
        float[] results = new float[3];
        Location.distanceBetween(from_latitude, from_longitude,
                to_latitude, to_longitude, results);

        String distance = "";
        if(results[0] < 1000) {
            distance = results[0] + " m";
        } else { //display in miles or km
            String regionName = AppSettings.getSelectedRegion(context).r;
            if(regionName.equalsIgnoreCase("Ontario") || regionName.equalsIgnoreCase("Montreal")) {
                distance = String.format(Locale.getDefault(), "%.2f",
                        (results[0] / 1000)) + " km";
            } else {
                //return miles by default
                distance = String.format(Locale.getDefault(), "%.2f",
                        metersToMiles(results[0])) + " mi";
            }
        }

        return distance;
    }

    /**
     * Creates a new Typeface from the bundled asset on every call and applies it with the BOLD
     * style. A missing asset makes createFromAsset throw.
     */
    public static void setBoldFont(Context context, TextView textView) {
        Typeface typefiface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
        textView.setTypeface(typefiface, Typeface.BOLD);
    }

    /**
     * Same as setBoldFont, but uses the regular asset and the typeface's own style.
     */
    public static void setRegularFont(Context context, TextView textView) {
        Typeface typefiface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        textView.setTypeface(typefiface);
    }

    /**
     * Opens this app's store listing through the market: scheme. On API 21 and later the flags
     * keep it out of the history and open it as a separate document task. If nothing handles that
     * scheme, it retries with the web listing URL. An ActivityNotFoundException from that second
     * start reaches the caller.
     */
    public static void openPlayStore(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Writes the bitmap as a full-quality JPEG named name plus ".jpg" in the app's private files
     * directory, replacing any file with that name. Try-with-resources closes the stream. On
     * failure only a debug log is written and the File is still returned, so the caller may get a
     * missing or partial file.
     */
    public static File saveBitmapToFile(Context context, Bitmap bitmap, String name) {
        File dir = context.getFilesDir();
        File file = new File(dir, name + ".jpg");

        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
        } catch (Exception e) {
            Logger.debug("Utils", "Error writing bitmap");
        }

        return file;
    }

    /**
     * Persists the route data's toString form under "journey_data", and loadJourneyData reverses
     * it with JourneyRouteData.valueOf, so the two formats must stay in step. apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public static void saveJourneyData(SharedPreferences sharedPreferences, JourneyRouteData jrd) {
        sharedPreferences.edit().putString("journey_data",
                jrd.toString()).apply();
    }

    /**
     * Stores an empty string rather than removing the key, so a later loadJourneyData passes "" to
     * valueOf, the same value it gets when nothing was ever saved.
     */
    public static void clearJourneyData(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putString("journey_data",
                "").apply();
    }

    /**
     * Reads "journey_data" with "" as the default; what valueOf returns for an empty string is
     * decided by JourneyRouteData.
     */
    public static JourneyRouteData loadJourneyData(SharedPreferences sharedPreferences) {
        return JourneyRouteData.valueOf(sharedPreferences.getString("journey_data", ""));
    }

    /**
     * Stores the screen name under "last_screen_viewed"; getLastScreenViewed reads it back and
     * falls back to the main activity tag from Constants when unset.
     */
    public static void saveLastScreen(SharedPreferences sharedPreferences, String screen_name) {
        sharedPreferences.edit().putString("last_screen_viewed", screen_name).apply();
    }

    public static String getLastScreenViewed(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("last_screen_viewed", Constants.mainActivityTag);
    }

    /**
     * Stores the tab index under "last_opened_tab"; getLastOpenedTab falls back to 0 when nothing
     * was saved.
     */
    public static void saveLastOpenedTab(SharedPreferences sharedPreferences, int tab_num) {
        sharedPreferences.edit().putInt("last_opened_tab", tab_num).apply();
    }

    public static int getLastOpenedTab(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt("last_opened_tab", 0);
    }

    /**
     * Renders a view, which need not be attached, into a bitmap of its measured size. The context
     * must be an Activity to get display metrics. A ClassCastException or any other failure is
     * printed and replaced by the decoded pin drawable.
     */
    public static Bitmap viewToBitmap(final Context context, View view) {
        Bitmap viewBitmap;
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager()
                    .getDefaultDisplay().getMetrics(displaymetrics);
            view.setLayoutParams(new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));

            // The raw pixel sizes are passed as measure specs. Their mode bits are zero, which is
            // MeasureSpec.UNSPECIFIED, so the view measures to the size its content wants rather
            // than being held to the screen.
            view.measure(displaymetrics.widthPixels, displaymetrics.heightPixels);
            view.layout(0, 0, displaymetrics.widthPixels, displaymetrics.heightPixels);

            // A view that measures to zero width or height makes createBitmap throw, which sends
            // control to the pin fallback.
            viewBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(viewBitmap);
            view.draw(canvas);
        } catch (Exception e) {
            viewBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin);
            e.printStackTrace();
        }

        return viewBitmap;
    }

    /**
     * Reads a timestamp without a zone, such as "…T14:30:00", as London wall-clock time, then
     * prints it in the device's zone and clock style. A device in a zone one hour behind London
     * shows "13:30" or "1:30 PM". Text after the seconds is ignored by parse, and a ParseException
     * gives "".
     */
    public static String formatLondonTime(Context context, String dateText) {
        String date = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                    Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
            final Date combinedDate  = format.parse(dateText);

            SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormat.is24HourFormat(context) ?
                    "HH:mm" : "h:mm a", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getDefault());

            date = dateFormat.format(combinedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Formats an API time as a short clock time in the device's 12- or 24-hour style, returning ""
     * on any exception. NEW_TIMES input is ISO text ending in a literal Z, read as UTC. Otherwise
     * text containing "T" uses the same patterns but is read in the device zone. Anything else is
     * parsed as epoch milliseconds, so "0" shows the epoch instant in local time.
     */
    public static String formatTimeForStyle(Context context, String date, TimesMode timesMode) {
        try {
            Date dateIt = null;
            if (timesMode == TimesMode.NEW_TIMES) {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat(
                        date.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Fractions longer than three digits are cut to milliseconds first, because SSS
                // would otherwise read all the digits as a millisecond count, so ".1234567Z"
                // becomes ".123Z". The fractional pattern is chosen only when the text contains a
                // dot.
                dateIt = format.parse(date.replaceFirst("(\\.\\d{3})\\d+", "$1"));

                SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormat.is24HourFormat(context) ?
                        "HH:mm" : "h:mm a", Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getDefault());
                if (dateIt != null) {
                    return dateFormat.format(dateIt);
                }
            } else {
                if(date.contains("T")) {
                    SimpleDateFormat format = new SimpleDateFormat(
                            date.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" :
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                    // In this branch the Z is matched only as a literal, and the time is
                    // interpreted in the device's zone rather than UTC.
                    format.setTimeZone(TimeZone.getDefault());
                    dateIt = format.parse(date.replaceFirst("(\\.\\d{3})\\d+", "$1"));
                } else {
                    // Long.parseLong throws on non-numeric text, and the outer catch turns that
                    // into "".
                    dateIt = new Date(Long.parseLong(date));
                }

                if (dateIt != null) {
                    // This formatter keeps the default zone it was built with, the device zone, so
                    // the output matches the zone used for parsing above.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormat.is24HourFormat(context) ?
                            "HH:mm" : "h:mm a", Locale.ENGLISH);

                    return dateFormat.format(dateIt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Single source of the themed national rail icon for getModeIcon and getTubeLineData.
     */
    private static int getNationalRailIcon(boolean is_nightMode) {
        return is_nightMode ? R.drawable.national_rail_night_mode : R.drawable.national_rail;
    }
}
