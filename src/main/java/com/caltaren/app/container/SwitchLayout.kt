package com.caltaren.app.container

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import org.jetbrains.anko.childrenSequence

class SwitchLayout: FrameLayout {
    constructor(context: Context?) : super(context!!) {
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr) {
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context!!, attrs, defStyleAttr, defStyleRes) {
    }

    // установка отображаемого слоя
    public var selectedChildIndex: Int = -1
        set(value){
            field = value

            for(i in 0..childCount - 1){
                var view: View = getChildAt(i)

                view.visibility = if(selectedChildIndex == i) View.VISIBLE else View.GONE
            }
        }

    public fun setSelectedChild(value: View?){
        // indexOfChild gives -1 for null or a view that is not a child, which hides every child.
        selectedChildIndex = indexOfChild(value)
    }

    /**
     * Null when the index is -1 or past the last child.
     */
    public fun getSelectedChild() = childrenSequence().elementAtOrNull(selectedChildIndex)

    /**
     * Called from layout when this view should assign a size and position to each of its children.
     *
     * Derived classes with children should override this method and call layout on each of their
     * children.
     * @param changed This is a new size or position for this view
     * @param left Left position, relative to parent
     * @param top Top position, relative to parent
     * @param right Right position, relative to parent
     * @param bottom Bottom position, relative to parent
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Visibility is applied again on each pass so that children added after selection follow
        // it.
        for(i in 0..childCount - 1){
            var view: View = getChildAt(i)

            view.visibility = if(selectedChildIndex == i) View.VISIBLE else View.GONE
        }

        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * Measure the view and its content to determine the measured width and the measured height. This
     * method is invoked by [.measure] and should be overridden by subclasses to provide
     * accurate and efficient measurement of their contents.
     *
     *
     * **CALLED FROM:** [.measure]
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent. The requirements are encoded with [android.view.View.MeasureSpec].
     * @param heightMeasureSpec vertical space requirements as imposed by the parent. The requirements are encoded with [android.view.View.MeasureSpec].
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Applied before super.onMeasure so FrameLayout measures only the visible child and
        // ignores the GONE ones.
        for(i in 0..childCount - 1){
            var view: View = getChildAt(i)

            view.visibility = if(selectedChildIndex == i) View.VISIBLE else View.GONE
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
