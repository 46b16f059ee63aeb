/*
 * Holds an action code, an index and a reference on an icon view, so that a click handler can read
 * back what the button stands for. assignReferences sets all three together, while setAction
 * changes only the action code.
 */
package com.brivevio.caster.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Custom action button which extends the normal icon view,
 * and carries an action, an index and a reference.
 *
 */
public class ActionButton extends IconView {

    /// --------------------------------------------------------------------------------------------
    /// Constants
    /// --------------------------------------------------------------------------------------------

    public final static byte ACTION_LIKE = 0;
    public final static byte ACTION_UNLIKE = 1;
    public final static byte ACTION_QUEUE = 2;
    public final static byte ACTION_ADD_TO_PLAYLIST = 4;
    public final static byte ACTION_OVERFLOW = 5;
    /**
     * The codes are not contiguous (3 and 6 to 10 are not defined here), so compare against these
     * constants by value rather than by range.
     */
    public final static byte ACTION_UNSUBSCRIBE = 11;

    /// --------------------------------------------------------------------------------------------
    /// Variables
    /// --------------------------------------------------------------------------------------------

    private byte action;
    /**
     * These are plain fields with no default assigned, so a button that never had assignReferences
     * called reports action 0 (ACTION_LIKE), index 0 and ref 0.
     */
    private int index, ref;

    /// --------------------------------------------------------------------------------------------
    /// Constructors
    /// --------------------------------------------------------------------------------------------

    public ActionButton(Context context){
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    /// --------------------------------------------------------------------------------------------
    /// Methods
    /// --------------------------------------------------------------------------------------------

    public void assignReferences(byte action, int index, int ref){
        this.action = action;
        this.index = index;
        this.ref = ref;
    }

    public void setAction(byte action){
        this.action = action;
    }

    public byte getAction(){
        return action;
    }

    public int getIndex(){
        return index;
    }

    public int getRef(){
        return ref;
    }
}
