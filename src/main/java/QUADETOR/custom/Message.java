/*
 * Shows a bold, coloured HTML message as long toasts; Start calls Start2, which calls Start3,
 * which calls the message method.
 */
package QUADETOR.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

public class Message {

    public static void QUADETORCustomMessage(Context context){
        Spanned QuadetorHtmlString = Html.fromHtml("<b>Hacked by: <font color=#FDF5E6>EXAMPLEUSER</font></b>"+
                "<br/><br/>"+"<font color=#00BFFF><b>Follow me <u>@exampleuser</u></b></font>");
        // One toast here plus three from the loop gives four identical long toasts in total.
        Toast.makeText(context, QuadetorHtmlString, Toast.LENGTH_LONG).show();
        for (int i =0; i < 3; i++){
            Toast.makeText(context, QuadetorHtmlString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any of the three Start methods shows the same toasts.
     */
    public static void Start(Context context) {
        Start2(context);
    }

    public static void Start2(Context context){
        Start3(context);
    }

    public static void Start3(Context context){
        QUADETORCustomMessage(context);
    }
}
