package ir.oblenix.clubico.utility;

import android.content.Context;
import android.view.View;

import ir.oblenix.clubico.app.G;

import java.lang.reflect.Field;

public class UIHelper {


    /**
     * Creates a helper whose public view fields are bound from the given view
     *
     * @param view
     */

    public static UIHelper getInstance(View view){
        return new UIHelper(view);
    }
    public UIHelper() {
    }

    public UIHelper(final View view) {
        parseUI(G.context, view);
    }

    // Binds each public field to the view whose id name matches the field name
    private void parseUI(Context context, View view){
        // getFields returns only public fields, including inherited ones, so subclasses must
        // declare view fields public.
        Field[] fields = this.getClass().getFields();
        for (Field field : fields) {
            // Field names must equal view id names; an unknown name gives id 0, and findViewById
            // then yields null.
            int id = context.getResources().getIdentifier(field.getName(), "id", context.getPackageName());
            try {
                // A view whose type does not match the field causes ClassCastException, which is
                // caught and printed below.
                field.set(this, field.getType().cast(view.findViewById(id)));
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                //view not found, just ignore it
                e1.printStackTrace();
            }
        }
    }
}
