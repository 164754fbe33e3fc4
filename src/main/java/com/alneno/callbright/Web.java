package com.alneno.callbright;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Helpers for SOAP replies read through ksoap2 and for the start of raw SOAP 1.1 requests.
 */
public final class Web
{
    /**
     * Text of the child property name, or "" when it is missing, null or an empty element.
     */
    public static String getXml(SoapObject obj, String name)
    {
        if (obj != null)
        {
            PropertyInfo info = new PropertyInfo();
            for (int i = 0; i < obj.getPropertyCount(); i++)
            {
                obj.getPropertyInfo(i, info);
                if (name.equals(info.getName()))
                {
                    Object value = obj.getProperty(i);
                    if (value == null || (value instanceof SoapObject && ((SoapObject) value).getPropertyCount() == 0))
                        return "";
                    return value.toString();
                }
            }
        }
        return "";
    }

    /**
     * Envelope start up to and including the opening soap:Body tag, with the AuthenticationHeader
     * in headerNamespace. The caller adds the operation and closes Body and Envelope.
     */
    public static String getSoapHeader(Context ctx, String headerNamespace)
    {
        SharedPreferences prefs = BaseApplication.getInstance().getPrefs();
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Header>\n" +
                "    <AuthenticationHeader xmlns=\"" + TextUtils.htmlEncode(headerNamespace) + "\">\n" +
                "      <Username>" + TextUtils.htmlEncode(prefs.getString("username", "")) + "</Username>\n" +
                "      <Password>" + TextUtils.htmlEncode(prefs.getString("password", "")) + "</Password>\n" +
                "      <Product>" + TextUtils.htmlEncode(ctx.getString(R.string.webservice_product)) + "</Product>\n" +
                "      <SessionId>" + prefs.getInt("session_id", -1) + "</SessionId>\n" +
                "    </AuthenticationHeader>\n" +
                "  </soap:Header>\n" +
                "  <soap:Body>\n";
    }

    /**
     * The callers show nothing more for the signed-in calls, so this is the same header.
     */
    public static String getSecureSoapHeader(Context ctx, String headerNamespace)
    {
        return getSoapHeader(ctx, headerNamespace);
    }
}
