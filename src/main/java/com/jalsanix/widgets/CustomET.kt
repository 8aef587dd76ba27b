package com.jalsanix.widgets

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Color
import android.support.v7.widget.AppCompatImageView
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

class CustomET(context: Context, attr: AttributeSet) : RelativeLayout(context, attr) {
    private lateinit var editText: EditText
    private lateinit var titleTV: TextView
    private lateinit var preHintTV: TextView
    private lateinit var errorTV: TextView
    private lateinit var dropDownIV: AppCompatImageView
    private var hint: String?
    private var text: String?
    private val iconSrcId: Int


    /**
     * Values are read back by their position in this array, so lookups use indexOf rather than
     * fixed indices.
     */
    private val set = intArrayOf(
            android.R.attr.background,
            android.R.attr.textColor,
            android.R.attr.textSize,
            android.R.attr.hint,
            android.R.attr.queryHint,
            R.attr.fontFamily,
            R.attr.srcCompat
    )


    init {
        val array: TypedArray = context.obtainStyledAttributes(attr, set)
        // Gives -1 when srcCompat is absent.
        iconSrcId = array.getResourceId(set.indexOf(R.attr.srcCompat), -1)

        hint = array.getString(set.indexOf(android.R.attr.hint))
        // queryHint supplies the title text, not a search hint.
        text = array.getString(set.indexOf(android.R.attr.queryHint))
        array.recycle()
        inflateViews()
    }

    fun setTitle(title: String) {
        text = title
        titleTV.text = title
    }

    fun setHint(hint: String) {
        this.hint = hint
        editText.hint = hint
    }

    private fun inflateViews() {
        // Inflated with attachToRoot false and then added explicitly, so the inflated root becomes
        // a child of this layout.
        val view = LayoutInflater.from(context).inflate(R.layout.custom_et, this, false)
        editText = view.findViewById(R.id.editText)
        titleTV = view.findViewById(R.id.titleTV)
        preHintTV = view.findViewById(R.id.preHintTV)
        errorTV = view.findViewById(R.id.errorTV)
        dropDownIV = view.findViewById(R.id.dropDownIV)

        dropDownIV.visibility = View.GONE

        // INVISIBLE rather than GONE keeps the space reserved, so showing an error does not shift
        // the layout.
        errorTV.visibility = View.INVISIBLE
        preHintTV.visibility = View.INVISIBLE

        editText.hint = hint
        titleTV.text = text



        addView(view)
    }

    /**
     * Only the inner EditText changes its enabled state. This layout's own enabled state is left
     * as it was.
     */
    override fun setEnabled(flag: Boolean) {
        editText.isEnabled = flag
    }



    fun setAsSelector(listener: View.OnClickListener? = null, showIcon: Boolean = true) {
        tag = ""
        editText.setOnKeyListener(null)
        // Not focusable, so a tap goes to the click listener instead of opening the keyboard.
        editText.isFocusable = false

        listener?.let {
            if (showIcon) dropDownIV.visibility = View.VISIBLE
            editText.setOnClickListener(it)
        }
    }

    fun setInputType(inputType: Int) {
        if (inputType == InputType.TYPE_CLASS_PHONE) {
            preHintTV.visibility = View.VISIBLE
            // Applies only to the phone type: at most 9 characters, with 48dp of left padding to
            // leave room for preHintTV.
            editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(9))
            editText.setPadding(dpToPx(48), editText.paddingTop, editText.paddingRight, editText.paddingBottom)
        }
        editText.inputType = inputType
    }

    override fun setOnClickListener(listener: OnClickListener) {
        editText.setOnKeyListener(null)
        editText.isFocusable = false
        editText.setOnClickListener(listener)
    }

    fun enableMultiLine() {
        editText.isSingleLine = false
        editText.maxLines = 5
        editText.minimumHeight = dpToPx(80)
        editText.gravity = Gravity.LEFT
        editText.setPadding(editText.paddingLeft, dpToPx(8), editText.paddingRight, editText.paddingBottom)
    }

    fun setError(msg: String? = null) {
        if (msg == null) {
            errorTV.visibility = View.INVISIBLE
        } else {
            errorTV.text = msg
            errorTV.visibility = View.VISIBLE
        }
    }

    fun getText() = editText.text.toString()

    fun setText(content: String) {
        editText.setText(content)
    }

    /**
     * adds red '*'  to indicate  'required' entry
     */
    fun setAsRequired() {
        // The red span covers only the appended star. For "Name" this gives "Name*" with the span
        // from 4 to 5. The stored text never gets the star, so repeat calls add no second star. A
        // later setTitle replaces the title with plain text.
        if (text != null) {
            var temp: String = text!!
            temp += "*"
            val ss = SpannableString(temp)
            ss.setSpan(ForegroundColorSpan(Color.RED), text!!.length, temp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            titleTV.text = ss
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Uses the system density and truncates. For example, 80dp at density 2.0 gives 160px.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
}
