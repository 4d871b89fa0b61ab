/*
 * Drives a four-level genre browser: each level is a sliding list container, and a content area
 * sits to the right of the deepest open list. Genres arrive through onGenresLoaded and fill level
 * 0. Choosing a genre with children fills and slides in the next level; choosing a leaf loads its
 * content through the abstract loadContentPage. Lists slide with openList and closeList, which
 * move the content area, set currentLevel and rewire D-pad focus. Each selection is debounced
 * through one shared PathUpdater posted on a Handler, which also refreshes the breadcrumb labels
 * and records the last loaded genre.
 */
package com.caltaren.app.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.adapter.VodGenresAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.genres.GenresListContainer;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.genres.ILoadGenresTask;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.Logger;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Абстрактная активити, расширяющая {@link DetailsContainingActivity} и организующая UI для
 * выбора жанров в четырёх вложенных списках. Наследники задают тип контента и загрузку страницы контента.
 */

public abstract class GenresActivity extends DetailsContainingActivity implements ILoadGenresTask {

    /**
     * Duration in milliseconds of the alpha fades on the dots buttons, used by updateDotAlphas and
     * by the fade when a list collapses.
     */
    public static final int ALPHA_ANIMATE_DURATION = 1000;

    /**
     * Анимация имеет не линейный, а замедляющийся вид.
     */
    private DecelerateInterpolator interpolator = new DecelerateInterpolator(TVApp.DECELERATION_TENSION);

    /**
     * Контейнеры списков жанров четырёх уровней вложенности.
     */
    protected GenresListContainer[] mContainers = new GenresListContainer[4];
    /**
     * Breadcrumb label views and their pending texts, one per level. pathTexts is only copied into
     * the views when PathUpdater runs.
     */
    private TextView[] pathTextViews = new TextView[4];
    private String[] pathTexts = new String[4];
    /**
     * Arrow views between labels: arrowViews[i - 1] sits before label i, so three arrows separate
     * four labels.
     */
    private View[] arrowViews = new View[3];

    /**
     * Все загруженные жанры, из которых фильтруются списки вложенных уровней.
     */
    protected List<ContentService.ContentGenre> mAllGenres;

    /**
     * Текущий id жанра, под которым будет происходить загрузка, и id последнего загруженного жанра.
     * Если они равны, контент не перезагружается.
     */
    protected long mGenre2LoadId;
    /**
     * Written only by PathUpdater after it calls loadContentPage. requestGenreLoad and the click
     * listener compare against it to skip reloading the same genre.
     */
    private long lastLoadedGenreId;

    /**
     * Информация о результатах загрузки.
     */
    protected View mVgInfoContainer, mPbInfoLine;

    /**
     * Slid horizontally by openList and closeList so that it starts just right of the deepest
     * visible list or dots strip.
     */
    private View contentContainer;

    /**
     * currentLevel is the deepest open level and decides where the content area sits and which
     * lists reopenListsForMenuKey restores. focusedLevel names the list whose right focus
     * neighbour updateFocusPaths rewires. Both change together in openList and in closeList when
     * hiding.
     */
    private int currentLevel = 0;
    private int focusedLevel = 0;

    protected boolean mContentIsLoading;

    /**
     * Points the focused list's right D-pad neighbour at the view a subclass names as following
     * the genres. It then logs that view's focusability, visibility and class.
     */
    protected void updateFocusPaths() {
        int viewId = getNextFocusableViewAfterGenres();
        mContainers[focusedLevel].getGenresList().setNextFocusRightId(viewId);

        Logger.e(findViewById(viewId).hasFocusable() + ";" + findViewById(viewId).getVisibility() + ";" + findViewById(viewId).getClass().getName());
    }

    /**
     * Индексы уровней списков жанров
     */
    private final int firstLevel = 0, secondLevel = 1, thirdLevel = 2, fourthLevel = 3;

    /**
     * Pixel dimensions read in onPostCreate. All slide positions are built from them, so no list
     * may be opened or closed before they are set.
     */
    private float listWidth, contentMarginLeft, dotsWidth;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);

    }


    /**
     * Adds nothing to the superclass. Setup waits for onPostCreate, when views can be found by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Order matters here: mMenu must get its listener and the dimensions must be read before
        // the setup methods and openList use them. The final openList slides level 0 in with focus
        // and sets currentLevel to 0.
        super.onPostCreate(savedInstanceState);

        mMenu.setMenuListener(this);

        listWidth = getResources().getDimension(R.dimen.genres_list_width);
        contentMarginLeft = getResources().getDimension(R.dimen.genres_content_relative_margin_left);
        dotsWidth = getResources().getDimension(R.dimen.genres_dots_width);

        contentContainer = findViewById(R.id.vg_content_container);

        //настраиваем списки жанров и подключаем им адаптеры
        setupFirstList();
        setupSecondList();
        setupThirdList();
        setupFourthList();

        //привязываем информационные вьюхи в соответствии с id-шниками, с которыми верстался layout
        bindInfoViews();

        openList(mContainers[0], true, true);
    }


    /**
     * Настраивает список жанров 1-го уровня, его адаптер, кнопку с точками и обработчики.
     */

    private void setupFirstList() {
        // Level 0 starts at its open position and is slid into place by the openList call at the
        // end of onPostCreate. Every level gets its own adapter of the subclass's content type.
        mContainers[0] = findViewById(R.id.lv1);
        mContainers[0].setLevel(0);
        mContainers[0].setBackgroundResource(R.color.bg_genres_list);
        VodGenresAdapter adapter = new VodGenresAdapter(GenresActivity.this, getScreenContentType());
        mContainers[0].setAdapter(adapter);

        mContainers[0].getDotsButton().setOnClickListener(dotsClickListener);
        mContainers[0].getDotsButton().setNextFocusRightId(getNextFocusableViewAfterGenres());
        mContainers[0].getDotsButton().setNextFocusLeftId(mMenu.getId());
        // Pressing left on a collapsed dots strip jumps straight to the menu rather than relying
        // on default focus search.
        mContainers[0].getDotsButton().setOnKeyListener(new MenuKeyListener());

        ListView genresList = mContainers[0].getGenresList();
        genresList.setOnItemClickListener(new LevelItemClickListener(0));
        genresList.setOnItemSelectedListener(new LevelItemSelectedListener(0));
        genresList.setOnFocusChangeListener(new LevelFocusListener(0));
        genresList.setOnKeyListener(new LevelKeyListener(0));

        // From the menu, right moves into the first list. openList and closeList later retarget
        // this as levels open and collapse.
        mMenu.setNextFocusRightId(mContainers[0].getGenresList().getId());

    }

    private void setupSecondList() {
        mContainers[1] = findViewById(R.id.lv2);
        mContainers[1].setBackgroundResource(R.color.bg_subgenres_list);
        mContainers[1].setLevel(1);
        // Levels 1 to 3 start far to the left and marked closed, so closeList ignores them and
        // openList slides them in from there when first used.
        mContainers[1].setX(-10000);

        mContainers[1].getDotsButton().setOnClickListener(dotsClickListener);
        mContainers[1].getDotsButton().setNextFocusRightId(getNextFocusableViewAfterGenres());
        mContainers[1].getDotsButton().setNextFocusLeftId(mMenu.getId());
        mContainers[1].getDotsButton().setOnKeyListener(new MenuKeyListener());

        mContainers[1].isClosed = true;

        VodGenresAdapter adapter = new VodGenresAdapter(GenresActivity.this, getScreenContentType());
        ListView genresList = mContainers[1].getGenresList();
        mContainers[1].setAdapter(adapter);
        genresList.setOnItemClickListener(new LevelItemClickListener(1));
        genresList.setOnItemSelectedListener(new LevelItemSelectedListener(1));
        genresList.setOnFocusChangeListener(new LevelFocusListener(1));
        genresList.setOnKeyListener(new LevelKeyListener(1));

        // Left from this list returns to the parent list. LevelKeyListener also enforces this
        // explicitly on key-down.
        mContainers[1].getGenresList().setNextFocusLeftId(mContainers[0].getGenresList().getId());
    }

    private void setupThirdList() {
        VodGenresAdapter adapter = new VodGenresAdapter(GenresActivity.this, getScreenContentType());
        mContainers[2] = findViewById(R.id.lv3);

        mContainers[2].setX(-10000);

        mContainers[2].getDotsButton().setOnClickListener(dotsClickListener);
        mContainers[2].getDotsButton().setNextFocusRightId(getNextFocusableViewAfterGenres());
        mContainers[2].getDotsButton().setNextFocusLeftId(mMenu.getId());
        mContainers[2].getDotsButton().setOnKeyListener(new MenuKeyListener());

        mContainers[2].setBackgroundResource(R.color.bg_genres_list);
        mContainers[2].setLevel(2);
        mContainers[2].setAdapter(adapter);
        mContainers[2].isClosed = true;

        ListView genresList = mContainers[2].getGenresList();
        genresList.setOnItemClickListener(new LevelItemClickListener(2));
        genresList.setOnItemSelectedListener(new LevelItemSelectedListener(2));
        genresList.setOnFocusChangeListener(new LevelFocusListener(2));
        genresList.setOnKeyListener(new LevelKeyListener(2));

        mContainers[2].getGenresList().setNextFocusLeftId(mContainers[1].getGenresList().getId());
    }

    private void setupFourthList() {
        VodGenresAdapter adapter = new VodGenresAdapter(GenresActivity.this, getScreenContentType());
        mContainers[3] = findViewById(R.id.lv4);

        mContainers[3].setX(-10000);

        mContainers[3].getDotsButton().setOnClickListener(dotsClickListener);
        mContainers[3].getDotsButton().setNextFocusRightId(getNextFocusableViewAfterGenres());
        mContainers[3].getDotsButton().setNextFocusLeftId(mMenu.getId());
        mContainers[3].getDotsButton().setOnKeyListener(new MenuKeyListener());

        mContainers[3].setBackgroundResource(R.color.bg_subgenres_list);
        mContainers[3].setLevel(3);
        mContainers[3].setAdapter(adapter);
        mContainers[3].isClosed = true;

        ListView genresList = mContainers[3].getGenresList();
        genresList.setOnItemClickListener(new LevelItemClickListener(3));
        genresList.setOnItemSelectedListener(new LevelItemSelectedListener(3));
        // Only click, selection and key listeners are registered here, so focusing this list does
        // not run the close-deeper-lists and reload logic of LevelFocusListener.
        genresList.setOnKeyListener(new LevelKeyListener(3));

        mContainers[3].getGenresList().setNextFocusLeftId(mContainers[2].getGenresList().getId());
    }

    /**
     * A single shared instance, so handler.removeCallbacks(pathUpdater) cancels whatever load is
     * still pending. Callers set autoLoad before each post, and the value is read when run
     * executes.
     */
    private class PathUpdater implements Runnable {
        boolean autoLoad;

        @Override
        public void run() {
            for (int i = 0; i < pathTexts.length; i++) {
                pathTextViews[i].setText(pathTexts[i]);
                if (i > 0) {
                    // An arrow is shown only when the label after it has text. For example, texts
                    // {"A","B",null,null} leave arrowViews[0] visible and arrowViews[1] and [2]
                    // gone.
                    arrowViews[i - 1].setVisibility(pathTexts[i] == null ? View.GONE : View.VISIBLE);
                }

            }

            loadContentPage(mGenre2LoadId, autoLoad);
            // Recording the id lets a later selection of the same genre just show content instead
            // of reloading it.
            lastLoadedGenreId = mGenre2LoadId;
        }
    }

    private PathUpdater pathUpdater = new PathUpdater();
    /**
     * Created while the activity is being constructed, so posted updaters run on the main thread,
     * where the views can be touched.
     */
    private Handler handler = new Handler();

    private void bindInfoViews() {
        mVgInfoContainer = findViewById(R.id.vg_info_container);
        mPbInfoLine = findViewById(R.id.pb_info_line);
        pathTextViews[0] = findViewById(R.id.tv_path_parent);
        pathTextViews[1] = findViewById(R.id.tv_path_2nd_list);
        pathTextViews[2] = findViewById(R.id.tv_path_3rd_list);
        pathTextViews[3] = findViewById(R.id.tv_path_4th_list);
        arrowViews[0] = findViewById(R.id.iv_arrow_1);
        arrowViews[1] = findViewById(R.id.iv_arrow_2);
        arrowViews[2] = findViewById(R.id.iv_arrow_3);
    }

    /**
     * Показывает или скрывает контейнер с информацией о контенте.
     *
     * @param loadContent если true, контейнер видим, иначе скрыт
     */
    protected void showContent(boolean loadContent) {
        if (loadContent) {
            mVgInfoContainer.setVisibility(View.VISIBLE);
        } else {
            mVgInfoContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Открываем список, при необходимости сдвигая контейнер контента. Все анимации - 200мс.
     */
    protected void openList(final GenresListContainer container, final boolean focusList, boolean changeLevel) {
        // A repeated open while this container is still sliding in is dropped. isOpening is
        // cleared at end or on cancel.
        if (container.isOpening) return;

        // Each level opens at its own column: with listWidth 300, level 2 lands at x = 600.
        float x = listWidth * container.getLevel();
        // Setting a listener on the view's shared animator replaces the previous one, so only the
        // latest openList or closeList call updates this container's flags.
        container.animate().x(x).setDuration(TVApp.ANIMATION_DURATION_SHORT).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                container.isOpening = true;
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                container.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                container.getGenresList().setFocusable(true);
                // Once open, the list takes focus instead of the dots button, which only becomes
                // focusable when closeList collapses the container to a strip.
                container.getDotsButton().setFocusable(false);
                if (focusList)
                    container.getGenresList().requestFocus();
                container.isOpening = false;
                container.isClosed = false;
                mMenu.setNextFocusRightId(container.getGenresList().getId());
                // An opened list that already has a selection immediately marks that genre,
                // requests its load and sets its breadcrumb.
                if (container.getGenresList().getSelectedItemPosition() != -1) {
                    selectGenreAt(container.getLevel(), container.getGenresList().getSelectedItemPosition(), container.getGenresList().getSelectedItemId());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                container.isOpening = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                container.isOpening = true;
            }
        });

        if (changeLevel) {
            currentLevel = container.getLevel();
            // The content area moves right of the opened list: with listWidth 300 and level 2, x =
            // 900 + contentMarginLeft.
            x = listWidth * (container.getLevel() + 1) + contentMarginLeft;
            contentContainer.animate().setDuration(TVApp.ANIMATION_DURATION_SHORT).setInterpolator(interpolator).x(x);

            updateDotAlphas(container.getLevel());

            container.getGenresList().setNextFocusRightId(getNextFocusableViewAfterGenres());
            focusedLevel = currentLevel;
        }
    }

    protected abstract int getNextFocusableViewAfterGenres();

    protected abstract JsonService.ContentType getScreenContentType();

    protected abstract void loadContentPage(long genreId, boolean autoLoad);

    /**
     * Row level of the table holds the target alphas for containers 3, 2, 1 and 0 in that order.
     * For level 1, alphas[4..7] gives 0.5, 0.5, 0.5 and 0.12, so only level 0's dots fade to 0.12.
     */
    private void updateDotAlphas(int level) {
        float[] alphas = {
                0.5f, 0.5f, 0.5f, 0.5f,
                0.5f, 0.5f, 0.5f, 0.12f,
                0.5f, 0.50f, 0.25f, 0.12f,
                0.50f, 0.25f, 0.12f, 0.05f
        };

        mContainers[3].getDotsButton().animate().alpha(alphas[level * 4 + 0]).setDuration(ALPHA_ANIMATE_DURATION);
        mContainers[2].getDotsButton().animate().alpha(alphas[level * 4 + 1]).setDuration(ALPHA_ANIMATE_DURATION);
        mContainers[1].getDotsButton().animate().alpha(alphas[level * 4 + 2]).setDuration(ALPHA_ANIMATE_DURATION);
        mContainers[0].getDotsButton().animate().alpha(alphas[level * 4 + 3]).setDuration(ALPHA_ANIMATE_DURATION);
    }

    /**
     * Закрывает список: полностью прячет его или оставляет видимой кнопку с точками.
     *
     * @param container   закрываемый контейнер
     * @param hideLV      если true, список скрывается целиком
     * @param updateFocus если true, сдвигается контейнер контента и обновляются пути фокуса
     * @return true, если закрытие началось
     */
    public boolean closeList(final GenresListContainer container, final boolean hideLV, boolean updateFocus) {
        boolean changed = false;

        // Returns false without animating when the container is already closed or closing, so
        // repeated calls are harmless no-ops.
        if (!container.isClosed && !container.isClosing) {
            int level = container.getLevel();
            changed = true;

            // hideLV true slides the list fully left to x = -listWidth. Otherwise it stops at
            // dotsWidth - listWidth, leaving a strip of dotsWidth pixels visible as the dots
            // button.
            float dotsOffset = hideLV ? 0 : dotsWidth;

            float x = dotsOffset + (-listWidth);
            container.animate().x(x).setDuration(TVApp.ANIMATION_DURATION_SHORT).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    container.getGenresList().setFocusable(false);
                    container.getDotsButton().setFocusable(!hideLV);
                    container.getDotsButton().animate().alpha(1.0f).setDuration(ALPHA_ANIMATE_DURATION);
                    container.isClosing = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    container.setVisibility(hideLV ? View.INVISIBLE : View.VISIBLE);
                    if (!hideLV) {
                        // A collapsed strip becomes the right neighbour of the menu and the left
                        // neighbour of the view after the genres, so D-pad moves between content,
                        // strip and menu.
                        mMenu.setNextFocusRightId(container.getDotsButton().getId());
                        findViewById(getNextFocusableViewAfterGenres()).setNextFocusLeftId(container.getDotsButton().getId());
                        container.getDotsButton().setOnKeyListener(new MenuKeyListener());
                    } else {
                        if (updateFocus) {
                            // A fully hidden list with updateFocus resets to its first row, and
                            // focus from the menu goes back to the parent list.
                            container.getGenresList().setSelection(0);
                            mMenu.setNextFocusRightId(mContainers[container.getLevel() - 1].getGenresList().getId());
                        }
                    }

                    container.isClosing = false;
                    // closeList relies on isClosed to ignore further calls, and the selection
                    // listener relies on it to load nothing.
                    container.isClosed = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    container.isClosing = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    container.isClosing = true;
                }
            });

            if (updateFocus) {

                // When hiding level L, content moves to listWidth * L + margin, the same place
                // openList uses for level L - 1. For example, L = 2 with listWidth 300 gives 600 +
                // margin. When collapsing to a strip, it moves to dotsWidth + margin.
                x = dotsOffset + (hideLV ? listWidth * container.getLevel() : 0) + contentMarginLeft;
                contentContainer.animate().setDuration(TVApp.ANIMATION_DURATION_SHORT).setInterpolator(interpolator).x(x);

                if (hideLV) {
                    // Hiding a level makes its parent the current level, and the parent list's
                    // right neighbour becomes the view after the genres.
                    currentLevel = container.getLevel() - 1;
                    if (level > 0)
                        mContainers[level - 1].getGenresList().setNextFocusRightId(getNextFocusableViewAfterGenres());
                    updateDotAlphas(level - 1);
                    focusedLevel = level - 1;
                } else {
                    updateDotAlphas(level);
                }


            }
        }
        return changed;
    }

    @Override
    public void onGenresLoaded(List<ContentService.ContentGenre> contentGenres) {
        // Keeps its own copy of all genres, which onGenreClick later filters for deeper levels.
        mAllGenres = new ArrayList<>(contentGenres.size());
        mAllGenres.addAll(contentGenres);

        // Level 0 is filled with the genres whose parent id passed here is 0L.
        mContainers[0].getAdapter().filterAndSetGenres(contentGenres, 0L);
        AnimationTools.showProgress(false, mContainers[0].getGenresList(), mContainers[0].getProgressBar(), true);
        // After 400 ms any pending load is cancelled and the first genre of level 0 is loaded
        // without auto-load. At this point no breadcrumb text has been set by a selection.
        mContainers[0].getGenresList().postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(pathUpdater);
                mPbInfoLine.setVisibility(View.GONE);
                mGenre2LoadId = mContainers[0].getAdapter().getItemId(0);
                pathUpdater.autoLoad = false;
                handler.post(pathUpdater);
            }
        }, 400);

    }

    @Override
    public void onLoadError(int requestResult) {
        // A missing connection triggers relogin. Any other failure hands focus to the menu after
        // letting its children take focus.
        if (requestResult == BaseTask.RESULT_NO_INTERNET) {
            relogin();
        } else {
            mMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            mMenu.requestFocus();
        }
    }

    @Override
    public void onCanceled() {
        // прячем прогрессбар
        AnimationTools.showProgress(false, mContainers[0].getGenresList(), mContainers[0].getProgressBar(), false);
    }

    /**
     * Открывает вложенный список и заполняет его дочерними жанрами выбранного жанра.
     */
    protected void onGenreClick(GenresListContainer parentLv, long genreId) {
        // The child list slides in, takes focus and becomes the current level before its contents
        // are swapped.
        openList(parentLv, true, true);

        // Refills only when the child list does not already show children of mGenre2LoadId. The
        // click listener sets that field to the clicked id just before calling, so clicking the
        // same genre again keeps the existing child list.
        if (parentLv.getAdapter().getParentGenreId() != mGenre2LoadId) {
            parentLv.getAdapter().filterAndSetGenres(mAllGenres, genreId);
        }

    }

    public void closeAllLists() {
        // Cases fall through on purpose, closing from the current level down to 0. The current
        // level collapses to a dots strip and moves the content area; lower levels hide fully
        // without touching focus. For example, with currentLevel 2, container 3 is left alone, 2
        // becomes a strip, and 1 and 0 are hidden.
        switch (currentLevel) {
            case fourthLevel:
                closeList(mContainers[3], currentLevel != 3, currentLevel == 3);
            case thirdLevel:
                closeList(mContainers[2], currentLevel != 2, currentLevel == 2);
            case secondLevel:
                closeList(mContainers[1], currentLevel != 1, currentLevel == 1);
            case firstLevel:
                closeList(mContainers[0], currentLevel != 0, currentLevel == 0);
        }

    }

    /**
     * Опустошает очередь {@link #handler} и показывает контент сразу, если он уже загружен, или же
     * загружает его с задержкой.
     */
    private void requestGenreLoad(long genreId) {
        // Debounces scrolling: each new selection cancels the pending updater and reposts it after
        // LOAD_DELAY, so only the last genre the user rests on gets loaded.
        handler.removeCallbacks(pathUpdater);
        mPbInfoLine.setVisibility(View.GONE);

        mGenre2LoadId = genreId;
        if (mGenre2LoadId == lastLoadedGenreId) {
            // The genre already loaded is just shown. No updater is posted, so the breadcrumb
            // views keep their current text.
            showContent(true);
        } else {
            showContent(false);
            pathUpdater.autoLoad = false;
            handler.postDelayed(pathUpdater, TVApp.LOAD_DELAY);
        }
    }

    /**
     * Setting a level clears every deeper label. For example, setPathLabel(1, "B") leaves
     * pathTexts[2] and [3] null, which hides their arrows on the next PathUpdater run.
     */
    private void setPathLabel(int level, String text) {
        pathTexts[level] = text;

        for (int deeperLevel = level + 1; deeperLevel < pathTexts.length; deeperLevel++) {
            pathTexts[deeperLevel] = null;
        }
    }

    /**
     * Заново открывает списки до текущего уровня по нажатию на кнопку с точками.
     */
    private void reopenListsForMenuKey() {
        // Lists 0 through currentLevel are reopened, and only the deepest call changes the level.
        // The content area and currentLevel therefore follow the deepest list, while the shallower
        // ones just slide back in.
        switch (currentLevel) {
            case firstLevel:
                openList(mContainers[firstLevel], true, true);
                break;
            case secondLevel:
                openList(mContainers[firstLevel], true, false);
                openList(mContainers[secondLevel], true, true);
                break;
            case thirdLevel:
                openList(mContainers[firstLevel], true, false);
                openList(mContainers[secondLevel], true, false);
                openList(mContainers[thirdLevel], true, true);
                break;
            case fourthLevel:
                openList(mContainers[firstLevel], true, false);
                openList(mContainers[secondLevel], true, false);
                openList(mContainers[thirdLevel], true, false);
                openList(mContainers[fourthLevel], true, true);
                break;
        }
    }

    /**
     * Общий метод, вызываемый как из {@link LevelItemSelectedListener}, так и
     * из {@link LevelItemClickListener}: отмечает жанр, запрашивает загрузку и обновляет путь.
     */
    private void selectGenreAt(int level, int position, long selectedItemId) {
        // The container stores the position so LevelFocusListener can reload this genre when the
        // list regains focus. setItemChecked shows the choice in the list.
        mContainers[level].setSelectedGenrePosition(position);
        mContainers[level].getGenresList().setItemChecked(position, true);

        requestGenreLoad(selectedItemId);
        setPathLabel(level, mContainers[level].getAdapter().getItem(position).name);
    }

    private void closeListsBeyond(int level) {
        // закрываем сразу все лишние списки
        for (int i = mContainers.length - 1; i > level; i--) {
            closeList(mContainers[i], true, i - 1 == level);

            // сбрасываем выбор в закрытых списках
            mContainers[i].setSelectedGenrePosition(-1);
            mContainers[i].getGenresList().setItemChecked(-1, true);
        }
    }

    private class LevelItemClickListener implements AdapterView.OnItemClickListener {
        private final int level;

        public LevelItemClickListener(int i) {
            level = i;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            closeListsBeyond(level);

            // The adapter is read from the clicked ListView itself rather than from mContainers.
            VodGenresAdapter adapter = (VodGenresAdapter) ((ListView) parent).getAdapter();

            mGenre2LoadId = id;

            // A genre with children opens the next level unless this is already level 3, where
            // every genre is treated as a leaf.
            if (adapter.getItem(position).hasChildren() && level < mContainers.length - 1) {

                onGenreClick(mContainers[level + 1], mGenre2LoadId);
            } else {
                if (mGenre2LoadId != lastLoadedGenreId) {
                    // selectGenreAt marks the genre and sets the path; its requestGenreLoad posts
                    // the delayed load of a mere selection, which the click replaces here.
                    selectGenreAt(level, position, id);
                    // Cancels the debounced post that selectGenreAt just scheduled and posts
                    // immediately with autoLoad true.
                    handler.removeCallbacks(pathUpdater);
                    mPbInfoLine.setVisibility(View.GONE);

                    pathUpdater.autoLoad = true;
                    handler.post(pathUpdater);
                }
                return;
            }

            // Reached only for genres that opened a child list: the parent genre is marked and its
            // content requested with the normal delay.
            selectGenreAt(level, position, id);

        }
    }

    /**
     * Обрабатывает выбор в списках на всех уровнях.
     */
    private class LevelItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private final int level;

        public LevelItemSelectedListener(int i) {
            level = i;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A closed list's selection (reset as it closes) loads nothing.
            if (mContainers[level].isClosed) return;
            selectGenreAt(level, position, id);
            // Deeper lists are closed after the selection, because moving within a parent
            // invalidates any child lists opened from its previous item.
            closeListsBeyond(level);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private class LevelFocusListener implements View.OnFocusChangeListener {
        private final int level;

        public LevelFocusListener(int i) {
            level = i;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Entering a list closes any deeper ones and reloads the genre it last had
                // checked. The breadcrumb is rebuilt from that level, clearing deeper labels.
                closeListsBeyond(level);
                int selPosition = mContainers[level].getSelectedGenrePosition();
                if (selPosition != -1) {
                    requestGenreLoad(mContainers[level].getSelectedGenreId());
                    setPathLabel(level, mContainers[level].getAdapter().getItem(selPosition).name);

                }
            }

        }
    }

    private class LevelKeyListener implements View.OnKeyListener {
        private final int level;
        public LevelKeyListener(int level) {
            this.level = level;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Left on key-down moves focus to the parent list and consumes the event. Level 0 and
            // all other keys return false and keep default handling.
            if (level > 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                mContainers[level - 1].getGenresList().requestFocus();
                return true;
            } else {
                return false;
            }
        }
    }

    private class MenuKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Used on the dots buttons. Left on key-down always goes to the menu, whatever level
            // the strip belongs to.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                mMenu.requestFocus();
                return true;
            } else {
                return false;
            }
        }
    }

    private View.OnClickListener dotsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           // Clicking any dots strip restores the lists up to currentLevel, not only the level
           // whose strip was clicked.
           reopenListsForMenuKey();
        }
    };

}
