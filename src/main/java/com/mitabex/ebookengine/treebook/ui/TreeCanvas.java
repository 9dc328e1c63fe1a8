/*
 * Draws a book tree on a SurfaceView and turns taps on it into node or branch selections. At
 * construction the shared Tree is mirrored into private Node objects numbered per level.
 * surfaceChanged fits a drawing area into the surface, loads bitmaps and places every node from
 * fixed per-level position tables. Redraw then paints the background, branch bitmaps, node images
 * and a bug marker on the branch to the current book. Touches hit-test nodes before branches,
 * highlight the pressed item with a yellow blur and report it to the listener on release. A growth
 * animation scales children toward their parents by mAnimationOffset, then an AsyncTask reveals
 * the nodes in level order; branch files from ResizeBitmaps must exist before the first branch is
 * drawn.
 */
package com.mitabex.ebookengine.treebook.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;

import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.utils.ImageUtils;
import com.mitabex.ebookengine.treebook.utils.SoundManager;
import com.mitabex.ebookengine.treebook.utils.StoreUtils;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.mitabex.ebookengine.utils.ShareLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Images, branch drawables, the level counter and the frame timer are static, so every instance
 * shares them and most are built once per process; the Node tree, the layout and the touch state
 * belong to each instance.
 */
public class TreeCanvas
      extends SurfaceView
      implements SurfaceHolder.Callback
{
   private static final String LOG_TAG = "TreeCanvas";

   /**
    * Receives a tap. treeNodeFinalSelect is true for a node and false for a branch. The node is
    * null, with false, when not-clickable mode is on.
    */
   public interface OnNodeSelectedListener
   {
      public void OnNodeSelected (TreeNode treeNode,
              boolean treeNodeFinalSelect);
   }

   /**
    * Radius passed to ImageUtils.getColoredBlurBitmap for highlights; pressed images are also
    * shifted up and left by this amount.
    */
   private static final int BLUR_RADIUS = 50;

   /**
    * Screen-side mirror of one TreeNode. It holds the computed position, the children, the level
    * (1 at the root) and a 1-based index among all nodes of that level; the level/index pair
    * selects entries in every position, line and bitmap table.
    */
   private class Node
   {
      /**
       * Surface-pixel position set by calcCoords; children read their parent's values, so the
       * parent must be placed first.
       */
      private int x;
      private int y;

      private ArrayList <Node> nodes = new ArrayList <Node> ();
      private Node             parent;

      private TreeNode treeNode;

      private int level, index;

      public Node (Node parent, TreeNode treeNode, int level)
      {
         this.parent = parent;
         this.treeNode = treeNode;
         this.level = level;

         // SparseIntArray.get returns 0 for an unseen level, so the first node created on a level
         // gets index 1. For a root with two children that each have two children, level 3 is
         // numbered 1,2 under the first child and 3,4 under the second.
         index = tmpLevelCount.get (level) + 1;
         tmpLevelCount.put (level, index);
      } // Node()

      private void addNodes ()
      {
         // Each child is numbered when it is constructed, before its own children, so numbering
         // follows preorder.
         for (int i = 0; i < treeNode.getCount (); i++)
         {
            Node node = new Node (this, treeNode.getNode (i), level + 1);
            nodes.add (node);
            node.addNodes ();
         } // for
      } // addNodes()

      /**
       * Appends this node and then its subtrees in preorder; init re-sorts the result by level and
       * index.
       */
      protected void addAllNodes (ArrayList <Node> allNodes)
      {
         allNodes.add (this);

         for (Node node : nodes)
            node.addAllNodes (allNodes);
      } // addAllNodes()

      protected void calcCoords ()
      {
         // Growth factor for this level at the current animation offset.
         PointF p = getAnimatedCoordinates (level, mAnimationOffset);

         // Portrait table when the drawing area is taller than wide, landscape otherwise.
         float[][][] mPoint_xy =
                 mWidth < mHeight ? mPointXY_port : mPointXY_land;

         // Table x is a fraction of the area width from its left edge. For example, 0.29 with
         // mWidth 864 and mLeft 108 gives 358.
         x =
               (int) (mPoint_xy[level - 1][index - 1][0] * mWidth +
                     mLeft);
         x = x - mWidth / 2 + mWidth / 2;
         // Table y counts upward from the area's bottom, so it is flipped. With y 0.27, mHeight
         // 1309 and mTop 458: 1309 - 353 + 458 = 1414.
         y =
               mHeight - (int) (mPoint_xy[level - 1][index - 1][1] *
                     mHeight) + mTop;

         // While growing, the root is pulled toward the trunk base at the bottom centre of the
         // area, and every other node toward its parent's already scaled position. A factor of 0
         // collapses a node onto that point, so a level's branches have zero length until its
         // growth phase begins.
         if (p.x != 1f || p.y != 1f)
         {
            if (parent == null)
            {
               int cx = mWidth / 2 + mLeft;
               int cy = mHeight + mTop;

               x = (int) ((x - cx) * p.x) + cx;
               y = (int) ((y - cy) * p.y) + cy;
            } // if
            else
            {
               x = (int) ((x - parent.x) * p.x) + parent.x;
               y = (int) ((y - parent.y) * p.y) + parent.y;
            } // else
         } // if

         // Children are placed after this node because they scale toward its final x and y.
         for (Node node : nodes)
            node.calcCoords ();
      } // calcCoords()

      protected void drawLines (Canvas canvas)
      {
         int x1, y1;

         // The root's branch starts at the trunk base, the bottom centre of the drawing area.
         if (parent == null)
         {
            x1 = mWidth / 2 + mLeft;
            y1 = mHeight + mTop;
         } // if
         else
         {
            x1 = parent.x;
            y1 = parent.y;
         } // else

         // The branch looks bought or pressed according to this node's TreeNode; pressed compares
         // against the TreeNode stored on touch down.
         drawLine (canvas, x1, y1, x, y, treeNode.isBought (),
                 level, index, treeNode.equals (mPressedLine));

         for (Node node : nodes)
            node.drawLines (canvas);
      } // drawLines ()

      protected void drawBugs (Canvas canvas)
      {
         int x1, y1;

         if (parent == null)
         {
            x1 = mWidth / 2 + mLeft;
            y1 = mHeight + mTop;
         } // if
         else
         {
            x1 = parent.x;
            y1 = parent.y;
         } // else

         // The bug sits halfway along the branch into the node whose file path matches the current
         // book set by updateData.
         if ((treeNode != null) &&
               treeNode.getFile ().getAbsolutePath ().equals
                     (mCurBookFile.getAbsolutePath ()))
            drawBug (canvas, x1 + (x - x1) / 2, y1 + (y - y1) / 2);

         for (Node node : nodes)
            node.drawBugs (canvas);
      } // drawBugs()

      protected void drawSelfNode (Canvas canvas)
      {
         drawNode (this, canvas, x, y, level, index,
                 treeNode.isBought (), treeNode.equals (mPressedNode));
      } // drawSelfNode ()

      protected void drawNodes (Canvas canvas)
      {
         // Parent is drawn before its children, so a child that overlaps its parent appears on
         // top.
         drawSelfNode (canvas);
         for (Node node : nodes)
            node.drawNodes (canvas);
      } // drawNodes (Canvas canvas)

      // returns null or clicked TreeNode
      protected TreeNode isNodeClick (int xx, int yy)
      {
         // Square hit box of side 2 × mNodeWidth_div2 around the centre, with the same size on
         // every level. The first hit in preorder wins, so a parent takes precedence over an
         // overlapping child.
         if ((x - mNodeWidth_div2 <= xx) && (xx <= x + mNodeWidth_div2) &&
               (y - mNodeWidth_div2 <= yy) && (yy <= y + mNodeWidth_div2))
            return treeNode;

         for (Node node : nodes)
         {
            TreeNode treeNode = node.isNodeClick (xx, yy);
            if (treeNode != null)
               return treeNode;
         } // for

         return null;
      } // isNodeClick (int xx, int yy)

      // returns null or clicked TreeNode
      protected TreeNode isLineClick (int xx, int yy)
      {
         // Collects every branch within reach of the touch and keeps the nearest. On equal
         // distance the earliest in preorder stays, because the comparison is strict.
         ArrayList <Pair <Integer, Node>> al =
                 new ArrayList <Pair <Integer, Node>> ();
         addClickDistance (xx, yy, al);

         Pair <Integer, Node> min = null;

         for (Pair <Integer, Node> pp : al)
            if ((min == null) || (min.first > pp.first))
               min = pp;

         // No branch was close enough.
         if (min == null)
            return null;

         Node node = min.second;

         Log.e("TreeCanvas", "isLineClick level=" + node.level +
               " index=" + node.index + " xx=" + xx + " yy=" + yy + " d=" + min.first);

         return node.treeNode;
      } // isLineClick (int xx, int yy)

      private void addClickDistance (int xx, int yy,
                                     ArrayList <Pair <Integer, Node>> al)
      {
         // The root's segment is taken as vertical at the node's own x, from the node down to the
         // area bottom, with its ends ordered so y1 <= y2.
         int x1, y1, x2, y2;

         if (parent == null)
         {
            x1 = x;
            y1 = Math.min (mTop + mHeight, y);
            x2 = x;
            y2 = Math.max (mTop + mHeight, y);
         } // if
         else
         {
            x1 = parent.x;
            y1 = parent.y;
            x2 = x;
            y2 = y;
         } // else

         // Quick rejection: the touch must lie inside the segment's bounding box widened by half a
         // node on every side.
         if ((Math.min (x1, x2) - mNodeWidth_div2 <= xx) &&
               (xx <= Math.max (x1, x2) + mNodeWidth_div2) &&
               (Math.min (y1, y2) - mNodeWidth_div2 <= yy) &&
               (yy <= Math.max (y1, y2) + mNodeWidth_div2))
         {
            // Distance from the touch to the infinite line through both ends, as the absolute
            // cross product divided by the segment length. Example: ends (0,0) and (0,100), touch
            // (5,50): |0·50 - 100·5 + 0| / 100 = 5.
            double d = (Math.abs (
                  (x2 - x1) * yy +
                        (y1 - y2) * xx +
                        (x1 * y2 - x2 * y1))
                  /
                  Math.sqrt ((x2 - x1) * (x2 - x1) +
                        (y2 - y1) * (y2 - y1))
            );
            int dd = (int) Math.abs (d);

            // Only branches within half a node width count as hit.
            if (dd <= mNodeWidth_div2)
            {
               Log.d(LOG_TAG, "isLineClick level=" + level +
                     " index=" + index + " xx=" + xx + " yy=" + yy + " d=" + dd);
               al.add (new Pair <Integer, Node> (dd, this));
            } // if
         } // if

         // Recurses so that every branch in the tree is measured, not just the first one hit.
         for (Node node : nodes)
            node.addClickDistance (xx, yy, al);

      } // addClickDistance (int xx, int yy, ArrayList<Pair<Integer,Node>> al)

      @Override
      public boolean equals (Object e)
      {
         // Nodes are equal when their TreeNodes have the same file name, regardless of position.
         if ((e == null) || !(e instanceof Node))
            return false;

         return ((Node) e).treeNode.getFilename ().equals (
               treeNode.getFilename ());
      } // equals (o)

   } // Node

   /**
    * Node image side as a fraction of the drawing area's shorter side, by level. Entry 0 sets the
    * shared bitmap size, and drawNode scales levels 2 and 3 by their ratio to it.
    */
   private float[] mNodeWidth = {0.2375f, 0.2125f, 0.1625f, 0.1625f}; // 4 level
                                                                      // nodes are
                                                                      // smaller

   private static Bitmap mNodeBmp;
   /**
    * Node images for bought or colour-mode nodes and for the rest, both scaled to the level 1 node
    * size.
    */
   private static Bitmap mNodeBmpDisabled;
   /**
    * Half the side of the level 1 node bitmap in pixels. It is also the hit radius for nodes and
    * branches and the base size for bug, smoke and fruit images.
    */
   private static int mNodeWidth_div2;

   /**
    * Bug marker, half a node wide.
    */
   private static Bitmap mBugBmp;

   /**
    * Eight entries indexed by the level 4 node's index minus 1, each the full node size.
    */
   private static Bitmap mSmokeBmp[]; // Level4 disabled nodes

   private static Bitmap mFruitBmp[]; // Level4 enabled nodes

   // 4 level with n nodes
   private static Drawable mLineBmps[][];
   // gray
   private static Drawable mLineBmps_gray[][];

   /**
    * Background for the current surface orientation; replaced on each surface change, with the old
    * one recycled.
    */
   private static Bitmap mBackgroundBmp;

   /**
    * Per-level counter used only while Nodes are being built; init clears it so that indices
    * restart at 1.
    */
   private static SparseIntArray tmpLevelCount = new SparseIntArray ();
   /**
    * Full surface size from surfaceChanged, used to fit the background.
    */
   private int mAllWidth;
   private int mAllHeight;

   /**
    * Size of the tree drawing area inside the surface, held to a 0.66 or 1.5 aspect ratio.
    */
   private int mWidth;
   private int mHeight;

   /**
    * Offset of the drawing area from the surface's top-left corner.
    */
   private int mLeft;
   private int mTop;

   /**
    * Indexed [level][index][start, end][x, y]: where a branch bitmap's start and end lie, as
    * fractions of its width and height, with y counted up from the bitmap's bottom. drawLine maps
    * the start onto the parent and the end onto the child.
    */
   private final float[][][][] mLineXY = {
      { { { 0.54f, 0f }, { 0.54f, 0.85f } } },
      { { { 0.957f, 0.12f }, { 0.548f, 0.93f } }, { { 0.08f, 0.09f }, { 0.68f, 0.91f } } },
      {
         { { 0.886f, 0.07f }, { 0.193f, 0.860f } }, { { 0.2f, 0.1f }, { 0.473f, 0.84f } },
         { { 0.966f, 0.07f }, { 0.339f, 0.92f } }, { { 0.426f, 0.05f }, { 0.537f, 0.83f } }
      },
      {
         { { 0.886f, 0.08f }, { 0.60f, 0.84f } }, { { 0.37f, 0.030f }, { 0.45f, 0.81f } },
         { { 0.720f, 0.005f }, { 0.51f, 0.80f } }, { { 0.080f, 0.023f }, { 0.28f, 0.85f } },
         { { 0.52f, 0.04f }, { 0.78f, 0.74f } }, { { 0.50f, 0.04f }, { 0.67f, 0.86f } },
         { { 0.62f, 0.16f }, { 0.63f, 0.80f } }, { { 0.37f, 0.04f }, { 0.59f, 0.79f } }
      }
   };

   // [level][index][x, y], values 0f..1f
   private final float[][][] mPointXY_port = {
      { { 0.5f, 0.27f } },
      { { 0.29f, 0.516f }, { 0.71f, 0.508f } },
      { { 0.11f, 0.7f }, { 0.34f, 0.7f }, { 0.608f, 0.75f }, { 0.80f, 0.725f } }, // 4
      { { 0f, 0.845f }, { 0.135f, 0.920f }, { 0.300f, 0.937f }, { 0.443f, 1f },
                              { 0.585f, 0.925f }, { 0.742f, 0.970f }, { 0.900f, 0.905f }, { 1f, 0.808f } }, // 8 
   };

   // [level][index][x, y], values 0f..1f
   private final float[][][] mPointXY_land = {
      { { 0.50f, 0.27f } },
      { { 0.35f, 0.45f }, { 0.71f, 0.450f } },
      { { 0.15f, 0.600f }, { 0.34f, 0.7f }, { 0.600f, 0.7f }, { 0.80f, 0.725f } }, // 4
      { { 0f, 0.845f }, { 0.135f, 0.920f }, { 0.300f, 0.937f }, { 0.443f, 1f },
                              { 0.585f, 0.925f }, { 0.742f, 0.970f }, { 0.900f, 0.925f }, { 1f, 0.808f } }, // 8 
   };

   /**
    * When true, every node and branch uses the coloured image and level 4 nodes always show smoke.
    */
   private boolean mIsColorMode = false;
   /**
    * When true, taps are not hit-tested, and any release inside the view reports a null node.
    */
   private boolean mIsNotClickableMode = false;

   public void setColorMode (boolean isColorMode)
   {
      mIsColorMode = isColorMode;
   } // setColorMode ()

   /**
    * The argument is stored as given: true turns hit-testing off.
    */
   public void setNotClickableMode (boolean isClickableMode)
   {
      mIsNotClickableMode = isClickableMode;
   } // setNotClickableMode()

   /**
    * Draws one node centred at (x, y). Levels 1 to 3 use the shared node image, scaled by the
    * level's size ratio times the change in the area's shorter side since the bitmaps were made,
    * and turned by level × index × 70 degrees modulo 360. Level 4 draws its own fruit or smoke
    * image without turning.
    */
   protected void drawNode (Node node, Canvas canvas, int x, int y,
           int level, int index, boolean bought, boolean pressed)
   {
      if (level != 4)
      {
         Matrix matrix = new Matrix ();

         // Example: level 3 on an unchanged area gives 0.1625 / 0.2375 ≈ 0.68 of the level 1 size;
         // a shorter side of 720 against 864 at creation multiplies that by a further 0.83.
         float d = mNodeWidth[level-1]/mNodeWidth[0]
                 *Math.min (mWidth, mHeight)
                 /Math.min (mInitialWidth, mInitialHeight);

         matrix.preScale (d, d);

         // draw node Bitmap
         Bitmap bmp;

         if (!pressed)
         {
            // preTranslate applies before the scale and moves the bitmap centre to the origin, so
            // scaling and rotation happen about it; postTranslate then places it at (x, y).
            // Example angle: level 3, index 4 turns 840 % 360 = 120 degrees.
            matrix.preTranslate (-mNodeWidth_div2, -mNodeWidth_div2);
            matrix.postRotate (level * index * 70 % 360);

            matrix.postTranslate (x, y);
            // Bought nodes, or any node in colour mode, get the normal image; the others get the
            // disabled one.
            bmp = mIsColorMode || bought ? mNodeBmp : mNodeBmpDisabled;
            canvas.drawBitmap (bmp, matrix, null);

         } // if
         else
         {
            // A pressed node draws a yellow blurred copy, shifted a further BLUR_RADIUS up and
            // left before scaling, with the same rotation and placement.
            matrix.preTranslate (-mNodeWidth_div2 - BLUR_RADIUS,
                    -mNodeWidth_div2 - BLUR_RADIUS);
            matrix.postRotate (level * index * 70 % 360);

            matrix.postTranslate (x, y);
            bmp = mIsColorMode || bought ? mNodeBmp : mNodeBmpDisabled;
            canvas.drawBitmap (ImageUtils.getColoredBlurBitmap (bmp, 0xFFFFFF00,
                    BLUR_RADIUS), matrix, null);
         } // else

      }
      else
      {
         if (!pressed)
         {
            Matrix matrix = new Matrix ();

            // Level 4 images skip the per-level ratio and follow only the change in the area's
            // shorter side.
            float d = (float) Math.min (mWidth, mHeight) /
                    Math.min (mInitialWidth, mInitialHeight);
            matrix.preScale (d, d);
            matrix.preTranslate (-mNodeWidth_div2, -mNodeWidth_div2);
            matrix.postTranslate (x, y);
            // A fruit marks a level 4 node whose verdict file path is in the reading history from
            // updateData. Otherwise, and always in colour mode, smoke is shown.
            if (!mIsColorMode &&
                    mReadedFiles.contains (node.treeNode.getVerdictFile ().getAbsolutePath ()))
               // draw fruit
               canvas.drawBitmap (mFruitBmp[index - 1], matrix, null);
            else
               // use smoke
               canvas.drawBitmap (mSmokeBmp[index - 1], matrix, null);

         } // if
         else
         {
            Matrix matrix = new Matrix ();

            float d = (float) Math.min (mWidth, mHeight) / Math.min (mInitialWidth, mInitialHeight);
            matrix.preScale (d, d);
            matrix.preTranslate (-mNodeWidth_div2, -mNodeWidth_div2);
            // Here the BLUR_RADIUS shift is added after scaling, in surface pixels.
            matrix.postTranslate (x - BLUR_RADIUS, y - BLUR_RADIUS);
            if (!mIsColorMode &&
                    mReadedFiles.contains (node.treeNode.getVerdictFile ().getAbsolutePath ()))
               canvas.drawBitmap (
                       ImageUtils.getColoredBlurBitmap (mFruitBmp[index - 1], 0xFFFFFF00,
                               BLUR_RADIUS),
                       matrix, null);
            else
               canvas.drawBitmap (
                       ImageUtils.getColoredBlurBitmap (mSmokeBmp[index - 1], 0xFFFFFF00,
                               BLUR_RADIUS),
                       matrix, null);
         } // else
      } // else
   } // drawNode()

   /**
    * Draws the bug scaled like the level 4 images, centred on (x, y). The bug bitmap is
    * mNodeWidth_div2 wide, so half of that centres it.
    */
   protected void drawBug (Canvas canvas, int x, int y)
   {
      Matrix matrix = new Matrix ();

      float d = (float) Math.min (mWidth, mHeight) / Math.min (mInitialWidth, mInitialHeight);
      matrix.preScale (d, d);
      matrix.preTranslate (-mNodeWidth_div2 / 2, -mNodeWidth_div2 / 2);

      matrix.postTranslate (x, y);
      canvas.drawBitmap (mBugBmp, matrix, null);
   } // drawBug()

   /**
    * Direction of (dx, dy) in degrees from -180 to 180, measured from the positive x axis. With
    * screen y pointing down, straight up (0, -100) gives -90.
    */
   public static float getAngleOfLineBetweenTwoPoints (double dx, double dy)
   {
      return (float) Math.toDegrees (Math.atan2 (dy, dx));
   } // getAngleOfLineBetweenTwoPoints()

   /**
    * Stretches and turns the branch bitmap for this level and index so that its start anchor lands
    * on (x1, y1) and its end anchor on (x2, y2).
    */
   protected void drawLine (Canvas canvas, int x1, int y1, int x2, int y2,
           boolean bought, int level, int index, boolean pressed)
   {
      // Anchor fractions; y is flipped because the table counts from the bitmap bottom, while
      // bitmap pixels count from the top.
      float kx1 = mLineXY[level - 1][index - 1][0][0];
      float ky1 = 1.0f - mLineXY[level - 1][index - 1][0][1];
      float kx2 = mLineXY[level - 1][index - 1][1][0];
      float ky2 = 1.0f - mLineXY[level - 1][index - 1][1][1];

      // Loads the branch drawables from the files written by ResizeBitmaps the first time any
      // branch is drawn.
      initArrays ();

      Drawable dr = mLineBmps[level - 1][index - 1];
      Drawable dr_gray = mLineBmps_gray[level - 1][index - 1];
      int bmp_width = dr.getIntrinsicWidth ();
      int bmp_height = dr.getIntrinsicHeight ();

      // Screen vector of the branch, and the same vector inside the unscaled bitmap. The rotation
      // is the difference of their directions and the scale is the ratio of their lengths.
      // Example, level 1: anchors (0.54, 1.0) and (0.54, 0.15) in a 100 × 400 bitmap give (0,
      // -340); a vertical screen branch (0, -600) gives angle 0 and k ≈ 1.76, so the bitmap is
      // drawn 176 × 705.
      int dx1 = x2 - x1;
      int dy1 = y2 - y1;
      float dx2 = bmp_width * (kx2 - kx1);
      float dy2 = bmp_height * (ky2 - ky1);

      float angle = getAngleOfLineBetweenTwoPoints (dx1, dy1) -
              getAngleOfLineBetweenTwoPoints (dx2, dy2);
      double line_len1 = Math.sqrt (dx1 * dx1 + dy1 * dy1);
      double line_len2 = Math.sqrt (dx2 * dx2 + dy2 * dy2);

      // height follows the line length, width keeps the bitmap aspect ratio
      double k = line_len1 / line_len2;
      int height = (int) (k * bmp_height);
      int width = (int) ((float) bmp_width * height / bmp_height);

      canvas.save ();

      Matrix matrix = new Matrix ();

      // Moves the resized bitmap's start anchor to the origin, turns it about that point, then
      // places it at the branch start.
      matrix.preTranslate (-(int) (width * kx1), -(int) (height * ky1));
      matrix.postRotate (angle);

      matrix.postTranslate (x1, y1);
      Matrix matrix1 = new Matrix ();
      // Combined with mMatrix, the identity set by Redraw, and set on the canvas; the save and
      // restore around it keep later drawing unaffected.
      matrix1.setConcat (mMatrix, matrix);
      canvas.setMatrix (matrix1);

      // Colour mode always uses the coloured drawable; otherwise bought branches get the coloured
      // one and the rest the gray one.
      if (mIsColorMode)
      {
         if (!pressed)
         {
            dr.setBounds (0, 0, width, height);
            dr.draw (canvas);
         } // if
         else
         {
            // For a highlight, the drawable is first rendered into its own bitmap. That bitmap is
            // then blurred yellow and drawn BLUR_RADIUS up and left in the branch's rotated space.
            Bitmap bitmap = Bitmap.createBitmap (width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas cc = new Canvas (bitmap);
            dr.setBounds (0, 0, width, height);
            dr.draw (cc);

            canvas.drawBitmap (
                    ImageUtils.getColoredBlurBitmap (bitmap,
                            0xFFFFFF00, BLUR_RADIUS),
                    -BLUR_RADIUS, -BLUR_RADIUS, null);
         } // else

      } // if
      else if (!pressed)
      {
         if (bought)
         {
            dr.setBounds (0, 0, width, height);
            dr.draw (canvas);
         } // if
         else
         {
            dr_gray.setBounds (0, 0, width, height);
            dr_gray.draw (canvas);
         }
      } // if
      else
      {
         Bitmap bitmap = Bitmap.createBitmap (width, height,
                 Bitmap.Config.ARGB_8888);
         Canvas cc = new Canvas (bitmap);
         if (bought)
         {
            dr.setBounds (0, 0, width, height);
            dr.draw (cc);
         }
         else
         {
            dr_gray.setBounds (0, 0, width, height);
            dr_gray.draw (cc);
         }

         canvas.drawBitmap (
                 ImageUtils.getColoredBlurBitmap (bitmap,
                         0xFFFFFF00, BLUR_RADIUS),
                 -BLUR_RADIUS, -BLUR_RADIUS, null);
      } // else

      canvas.restore ();

   } // drawLine ()

   public TreeCanvas(Context context)
   {
      this (context, null);
      init (context);
   } // TreeCanvas()

   public TreeCanvas(Context context, AttributeSet attr)
   {
      super (context, attr);

      init (context);
   } // TreeCanvas()

   /**
    * Registers for surface callbacks and builds the Node mirror of the shared Tree, starting from
    * its first top-level node as level 1. The counter must be cleared before the root is created,
    * or indices would continue from an earlier build and run past the position tables.
    */
   private void init (Context context)
   {
      getHolder ().addCallback (this);

      mPaint = new Paint ();
      mPaint.setColor (Color.RED);

      tmpLevelCount.clear ();
      Tree tree = Tree.getInstance ();
      mRoot = new Node (null, tree.getNode (0), 1);
      mRoot.addNodes ();

      // Flattened list sorted by level, then index: the order in which animatePopFruits reveals
      // nodes. Each node has a distinct level/index pair, so the order is fully determined.
      mNodesOrdered.clear ();
      mRoot.addAllNodes (mNodesOrdered);

      // sorting
      Collections.sort (mNodesOrdered, new Comparator <Node> ()
      {
         @Override
         public int compare (Node node1, Node node2)
         {
            if (node1.level < node2.level)
               return -1;

            if (node1.level > node2.level)
               return 1;

            if (node1.index < node2.index)
               return -1;

            if (node1.index > node2.index)
               return 1;

            return 0;
         } // compare (node1, node2)
      });

   } // init()

   /**
    * The enum name becomes the file name prefix, e.g. LINE_GRAY_2_3.png for level 2, index 3, both
    * counted from 0.
    */
   private static enum ImageType {LINE, LINE_GRAY};

   /**
    * Level and index are 0-based here, unlike the 1-based values on Node.
    */
   private static File getImageFile (int level, int index, ImageType type) {
      return new File (StoreUtils.getTreeImagesDir(),
              type.name()+"_" + level + "_" + index + ".png");
   } // getImageFile

   private static File getBgPortFile () {
       return new File (StoreUtils.getTreeImagesDir(),  "bg_port.png");
   } // getBgPortFile ()

   private static File getBgLandFile () {
       return new File (StoreUtils.getTreeImagesDir(),  "bg_land.png");
   } // getBgLandFile ()

   /**
    * Renders every branch drawable, coloured and gray, plus both backgrounds, into PNG files sized
    * for this device. If the first branch file already exists, all the work is skipped. initArrays
    * and createBitmaps read these files, so this must run before the view is drawn.
    */
   public static void ResizeBitmaps () {
      if (getImageFile (0,0, ImageType.LINE).exists ())
          return;

      long time = System.currentTimeMillis();

      int line_ids[][] = {
         {TheApp.RM().treebook_get_drawable_canvas_line_1_1()},
         {TheApp.RM().treebook_get_drawable_canvas_line_2_1(),
          TheApp.RM().treebook_get_drawable_canvas_line_2_2()},
         {TheApp.RM().treebook_get_drawable_canvas_line_3_1(),
          TheApp.RM().treebook_get_drawable_canvas_line_3_2(),
          TheApp.RM().treebook_get_drawable_canvas_line_3_3(),
          TheApp.RM().treebook_get_drawable_canvas_line_3_4()},
         {TheApp.RM().treebook_get_drawable_canvas_line_4_1(),
          TheApp.RM().treebook_get_drawable_canvas_line_4_2(),
          TheApp.RM().treebook_get_drawable_canvas_line_4_3(),
          TheApp.RM().treebook_get_drawable_canvas_line_4_4(),
          TheApp.RM().treebook_get_drawable_canvas_line_4_5(),
          TheApp.RM().treebook_get_drawable_canvas_line_4_6(),
          TheApp.RM().treebook_get_drawable_canvas_line_4_7(),
          TheApp.RM().treebook_get_drawable_canvas_line_4_8()}
      };

      int line_gray_ids[][] = {
              {TheApp.RM().treebook_get_drawable_canvas_line_1_1_gray()},
              {TheApp.RM().treebook_get_drawable_canvas_line_2_1_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_2_2_gray()},
              {TheApp.RM().treebook_get_drawable_canvas_line_3_1_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_3_2_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_3_3_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_3_4_gray()},
              {TheApp.RM().treebook_get_drawable_canvas_line_4_1_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_4_2_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_4_3_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_4_4_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_4_5_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_4_6_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_4_7_gray(),
                      TheApp.RM().treebook_get_drawable_canvas_line_4_8_gray()}
      };

      // The longest branch side is a third of the display's shorter side, reduced further on
      // devices with a memory class of 48 or less. For example, 720 gives 240, and a memory class
      // of 32 cuts that to 80.
      int max_line_size = TheApp.getDisplayMinWidth () / 3;

      // for memory class <= 48
      if (TheApp.getMemoryClass () <= 48)
         max_line_size = (int) (max_line_size * (TheApp.getMemoryClass() / 96f));

      for (int level=0; level < line_ids.length; level++)
         for (int index=0; index < line_ids[level].length; index++) {
            Drawable dr = TheApp.getStaticApplicationContext().getResources ().getDrawable(line_ids[level][index]);

            int width = dr.getIntrinsicWidth();
            int height = dr.getIntrinsicHeight();
            // Scales so the longer side fits, never enlarging; the compound assignments truncate
            // to int. Example: 300 × 900 with a limit of 240 gives d ≈ 0.267 and 80 × 240.
            float d = (float) max_line_size / Math.max (width, height);
            if (d > 1f)
                d = 1f;

            width *= d;
            height *= d;

            Log.d(LOG_TAG, "ResizeBitmaps ["+level+"]["+index+"]=("+width+","+height+")");
            ShareLog.LOG("ResizeBitmaps ["+level+"]["+index+"]=("+width+","+height+") d="+d);
            Bitmap bitmap = Bitmap.createBitmap (width,
                    height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas (bitmap);

            dr.setBounds(0, 0, width, height);
            dr.draw(canvas);

            ImageUtils.BitmapToFile (bitmap, getImageFile (level, index, ImageType.LINE));
            bitmap.recycle();

            // Gray Bitmap
            dr = TheApp.getStaticApplicationContext().getResources ().getDrawable(line_gray_ids[level][index]);
            bitmap = Bitmap.createBitmap (width,
                    height,
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas (bitmap);
            dr.setBounds(0, 0, width, height);
            dr.draw(canvas);
            ImageUtils.BitmapToFile (bitmap, getImageFile (level, index, ImageType.LINE_GRAY));
            bitmap.recycle();

         } // for

        // Both orientations are prepared, halved again on low-memory devices.
        createBgImage(TheApp.RM().treebook_get_drawable_canvas_background(), getBgPortFile(), true);
        createBgImage(TheApp.RM().treebook_get_drawable_canvas_background_land(), getBgLandFile(), true);

      Log.d(LOG_TAG, "ResizeBitmaps time="+(System.currentTimeMillis()-time));
   } // ResizeBitmaps ()

    /**
     * Renders a background drawable to a file no larger than the display in its own orientation. A
     * portrait drawable that exceeds the display's short or long side is set to exactly short ×
     * long, and a landscape one to long × short, without keeping its aspect ratio. With a memory
     * class of 48 or less, both sides are scaled by memory class / 96 and halved when downSized;
     * 48 gives a quarter of each side.
     */
    public static void createBgImage(int resource, File fileName, boolean downSized) {
        Drawable dr = TheApp.getStaticApplicationContext().getResources ().getDrawable(resource);
        int bg_width = dr.getIntrinsicWidth();
        int bg_height = dr.getIntrinsicHeight();

        if (bg_width < bg_height) {
            if ((bg_width > TheApp.getDisplayMinWidth ())
                 || (bg_height > TheApp.getDisplayMaxWidth ())) {
                bg_width = TheApp.getDisplayMinWidth ();
                bg_height = TheApp.getDisplayMaxWidth ();
            }
        } else {
            if ((bg_width > TheApp.getDisplayMaxWidth ())
                    || (bg_height > TheApp.getDisplayMinWidth ())) {
                bg_width = TheApp.getDisplayMaxWidth ();
                bg_height = TheApp.getDisplayMinWidth ();
            }
        }

        ShareLog.LOG("createBgImage bg_width="+bg_width+" bg_height="+bg_height+" bg_file="+fileName.getAbsolutePath());
        // for memory class <= 48
        if (TheApp.getMemoryClass () <= 48) {
            bg_width *= TheApp.getMemoryClass() / 96f;
            bg_height *= TheApp.getMemoryClass() / 96f;

            if (downSized) {
                bg_width /= 2;
                bg_height /= 2;
            }

            ShareLog.LOG("createBgImage getMemoryClass! bg_width=" + bg_width + " bg_height=" + bg_height + " bg_file=" + fileName.getAbsolutePath());
        }

       Bitmap bitmap = Bitmap.createBitmap (bg_width,
               bg_height,
               Bitmap.Config.ARGB_8888);
       Canvas canvas = new Canvas (bitmap);

        dr.setBounds(0, 0, bg_width, bg_height);
        dr.draw(canvas);

        ImageUtils.BitmapToFile (bitmap, fileName);
       bitmap.recycle();
    } // createBgImage()

    /**
     * Renders a drawable to a file fitted inside maxWidth × maxHeight with its aspect ratio kept,
     * width first, then height. For example, 400 × 200 into 300 × 100 becomes 300 × 150, then 200
     * × 100. The same low-memory reduction as in createBgImage follows.
     */
    public static void createImage(int resource, int maxWidth, int maxHeight, File fileName, boolean downSized) {
        Drawable dr = TheApp.getStaticApplicationContext().getResources ().getDrawable(resource);
        int img_width = dr.getIntrinsicWidth();
        int img_heigth = dr.getIntrinsicHeight();

        if (img_width > maxWidth) {
            img_heigth = (int) (img_heigth * maxWidth / (float) img_width);
            img_width = maxWidth;
        }

        if (img_heigth > maxHeight) {
            img_width = (int) (img_width * maxHeight / (float) img_heigth);
            img_heigth = maxHeight;
        }

        ShareLog.LOG("createImage img_width="+ img_width +" img_height="+ img_heigth+" bg_file="+fileName.getAbsolutePath());
        // for memory class <= 48
        if (TheApp.getMemoryClass () <= 48) {
            img_width *= TheApp.getMemoryClass() / 96f;
            img_heigth *= TheApp.getMemoryClass() / 96f;

            if (downSized) {
                img_width /= 2;
                img_heigth /= 2;
            }

            ShareLog.LOG("createBgImage getMemoryClass! img_width=" + img_width + " img_height=" + img_heigth + " img_file=" + fileName.getAbsolutePath());
        }

        Bitmap bitmap = Bitmap.createBitmap (img_width,
                img_heigth,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas (bitmap);

        dr.setBounds(0, 0, img_width, img_heigth);
        dr.draw(canvas);

        ImageUtils.BitmapToFile (bitmap, fileName);
        bitmap.recycle();
    } // createImage()

   /**
    * Decodes the branch files into static drawables on first use. The sizes 1, 2, 4 and 8 per
    * level match the position tables, and a single null check on the coloured array guards both
    * arrays.
    */
   private void initArrays ()
   {
      if (mLineBmps == null)
      {
         mLineBmps = new Drawable[4][]; 
         mLineBmps[0] = new Drawable[1];
         mLineBmps[1] = new Drawable[2];
         mLineBmps[2] = new Drawable[4];
         mLineBmps[3] = new Drawable[8];

         mLineBmps_gray = new Drawable[4][];
         mLineBmps_gray[0] = new Drawable[1];
         mLineBmps_gray[1] = new Drawable[2];
         mLineBmps_gray[2] = new Drawable[4];
         mLineBmps_gray[3] = new Drawable[8];

         for (int level = 0; level < mLineBmps.length; level++) {
            for (int index = 0; index < mLineBmps[level].length; index++) {
               mLineBmps[level][index] = new BitmapDrawable(TheApp.getStaticApplicationContext().getResources(),
                       BitmapFactory.decodeFile(
                               getImageFile(level, index, ImageType.LINE).getAbsolutePath()));
               mLineBmps_gray[level][index] = new BitmapDrawable(TheApp.getStaticApplicationContext().getResources(),
                       BitmapFactory.decodeFile(
                               getImageFile(level, index, ImageType.LINE_GRAY).getAbsolutePath()));
            } // for
         } // for
      } // if
   } // initArrays ()

   /**
    * Reloads the reading history. Its first entry becomes the current book whose branch gets the
    * bug, and all entries fill the set that decides fruit versus smoke. An empty history leaves
    * the previous current book in place.
    */
   public void updateData ()
   {
      String history [] = new ReadingHistory().getHistory();
      if (history.length > 0) {
         mCurBookFile = FileFactory.create (history[0]);
      } // if
      mReadedFiles.clear();
      for (String f : history) {
         mReadedFiles.add (f);
      } // for
   } // updateData()

   /**
    * Loads the background for the surface orientation on every call. Node, bug, smoke and fruit
    * images are static and made only on the first call, sized from the drawing area at that
    * moment, so mWidth and mHeight must already be set.
    */
   private void createBitmaps (int w, int h)
   {
      if ((mBackgroundBmp != null) && !mBackgroundBmp.isRecycled ())
         mBackgroundBmp.recycle ();

      if (w < h)
      {
         mBackgroundBmp =
                 BitmapFactory.decodeFile (getBgPortFile().getAbsolutePath());
      } // if
      else
      {
         mBackgroundBmp =
                 BitmapFactory.decodeFile (getBgLandFile().getAbsolutePath());
      } // else

      if (mNodeBmp == null)
      {
         // Reference size for the later scaling in drawNode and drawBug.
         mInitialWidth = mWidth;
         mInitialHeight = mHeight;

         // node
         Bitmap bmp_in =
              BitmapFactory.decodeResource (
                 TheApp.getStaticApplicationContext ().getResources (),
                 TheApp.RM ().treebook_get_drawable_node ());

         // Holds the full node side for now, e.g. 0.2375 × 864 = 205, and is halved to 102 once
         // the node image is scaled.
         mNodeWidth_div2 = (int) (mNodeWidth[0] * Math.min (mWidth, mHeight));

         mNodeBmp = MiscDraw.scaleBitmap (bmp_in, mNodeWidth_div2, mNodeWidth_div2);

         mNodeWidth_div2 /= 2;

         // The source is recycled only when scaleBitmap returned a different bitmap.
         if (bmp_in != mNodeBmp)
            bmp_in.recycle ();

         // disabled node
         bmp_in =
              BitmapFactory.decodeResource (
                 TheApp.getStaticApplicationContext ().getResources (),
                 TheApp.RM ().treebook_get_drawable_node_disabled ());

         mNodeBmpDisabled =
              MiscDraw.scaleBitmap (bmp_in, mNodeWidth_div2 * 2,
                 mNodeWidth_div2 * 2);

         if (bmp_in != mNodeBmpDisabled)
            bmp_in.recycle ();

         // bug !
         bmp_in =
              BitmapFactory.decodeResource (
                 TheApp.getStaticApplicationContext ().getResources (),
                 TheApp.RM ().treebook_get_drawable_bug ());

         mBugBmp =
              MiscDraw.scaleBitmap (bmp_in, mNodeWidth_div2, mNodeWidth_div2);

         if (bmp_in != mBugBmp)
            bmp_in.recycle ();

         // Smoke
         mSmokeBmp = new Bitmap[8];
         // Smoke and fruit images are both scaled to the full node side by getSmokeBitmap.
         mSmokeBmp[0] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_smoke_1 ());
         mSmokeBmp[1] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_smoke_2 ());
         mSmokeBmp[2] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_smoke_3 ());
         mSmokeBmp[3] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_smoke_4 ());
         mSmokeBmp[4] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_smoke_5 ());
         mSmokeBmp[5] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_smoke_6 ());
         mSmokeBmp[6] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_smoke_7 ());
         mSmokeBmp[7] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_smoke_8 ());

         // Fruits
         mFruitBmp = new Bitmap[8];
         mFruitBmp[0] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_fruit_1 ());
         mFruitBmp[1] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_fruit_2 ());
         mFruitBmp[2] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_fruit_3 ());
         mFruitBmp[3] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_fruit_4 ());
         mFruitBmp[4] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_fruit_5 ());
         mFruitBmp[5] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_fruit_6 ());
         mFruitBmp[6] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_fruit_7 ());
         mFruitBmp[7] = getSmokeBitmap (TheApp.RM ().treebook_get_drawable_fruit_8 ());

      } // if
   } // createBitmaps()

   /**
    * Decodes any drawable resource and scales it to a square the size of a level 1 node, recycling
    * the decoded source unless it came back unchanged.
    */
   private Bitmap getSmokeBitmap (int bmp_id)
   {
      Bitmap bmp =
            BitmapFactory.decodeResource (
                 TheApp.getStaticApplicationContext ().getResources (), bmp_id);

      Bitmap scaled_bmp =
            MiscDraw.scaleBitmap (bmp, mNodeWidth_div2 * 2, mNodeWidth_div2 *
                     2);

      if (bmp != scaled_bmp)
         bmp.recycle ();

      return scaled_bmp;
   } // getSmokeBitmap (int bmp_id)

   private Paint mPaint;

   private Node mRoot;

   private OnNodeSelectedListener mOnNodeSelectedListener;

   public void setOnNodeSelectedListener (
           OnNodeSelectedListener onNodeSelectedListener)
   {
      mOnNodeSelectedListener = onNodeSelectedListener;
   } // setOnNodeSelectedListener (onNodeSelectedListener)

   /**
    * Book whose branch shows the bug; null until updateData finds some history.
    */
   private eFile mCurBookFile = null;

   /**
    * TreeNode under a touch down, highlighted until the finger moves off it or lifts.
    */
   private TreeNode mPressedNode = null;

   /**
    * TreeNode whose incoming branch was pressed, with the same lifetime as mPressedNode.
    */
   private TreeNode mPressedLine = null;

   /**
    * Absolute paths from the reading history.
    */
   private Set <String> mReadedFiles = new HashSet<String> ();

   /**
    * A listener must be set before touches arrive, because both modes call it.
    */
   @Override
   public boolean onTouchEvent (MotionEvent event)
   {
      if (mIsNotClickableMode) {
         // Consuming the down event lets the matching up event reach this view.
         if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
         } // if
         else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only a release inside the view's bounds reports, and always with a null node.
            if ((0f <= event.getX()) && (0f <= event.getY()) &&
                    (event.getX() <= getWidth()) && (event.getY() <= getHeight()))
                    mOnNodeSelectedListener.OnNodeSelected(null,  false);
            return super.onTouchEvent(event);
         } // else
      } // if
      else
      {
         // Nodes take precedence over branches. The press is only remembered here; the listener
         // fires on release.
         if (event.getAction () == MotionEvent.ACTION_DOWN)
         {
            TreeNode treeNode = mRoot.isNodeClick ((int) event.getX (), (int) event
                    .getY ());
            if (treeNode != null)
            {
               mPressedNode = treeNode;
               Redraw (RedrawMode.Full);
               return true;
            }
            else
            {
               treeNode = mRoot.isLineClick ((int) event.getX (), (int) event.getY ());
               if (treeNode != null) {
                  mPressedLine = treeNode;
                  Redraw (RedrawMode.Full);
                  return true;
               } // if
            } // else
         }
         else if (event.getAction () == MotionEvent.ACTION_MOVE)
         {
            TreeNode nodeClick, lineClick;

            nodeClick = mRoot.isNodeClick ((int) event.getX (), (int) event.getY ());
            lineClick = null;

            if (nodeClick == null)
            {
               lineClick = mRoot.isLineClick ((int) event.getX (), (int)
                       event.getY ());
               if (lineClick != null)
                  nodeClick = null;
            } // if

            // Moving onto anything other than the pressed item cancels the press entirely, and
            // moving back does not restore it.
            if ((mPressedNode != nodeClick) || (mPressedLine != lineClick))
            {
               mPressedNode = null;
               mPressedLine = null;
               Redraw (RedrawMode.Full);
            } // if

            return true;

         }
         else if (event.getAction () == MotionEvent.ACTION_UP)
         {
            // A node release counts only on the node pressed at touch down; otherwise a branch
            // release counts only on the pressed branch. Nodes report true, branches false.
            TreeNode nodeClick = mRoot.isNodeClick ((int) event.getX (), (int)
                    event.getY ());

            if ((nodeClick != null) && nodeClick.equals (mPressedNode))
               mOnNodeSelectedListener.OnNodeSelected (nodeClick, true);
            else
            {
               TreeNode lineClick = mRoot.isLineClick ((int) event.getX (),
                       (int) event.getY ());
               if ((lineClick != null) && lineClick.equals (mPressedLine))
                  mOnNodeSelectedListener.OnNodeSelected (lineClick, false);
            } // else

            // The press is always cleared and the highlight removed on release.
            mPressedNode = null;
            mPressedLine = null;

            Redraw (RedrawMode.Full);
         } // if
      } // else
      return super.onTouchEvent (event);
   } // onTouchEvent (event)

   private void calcCoords ()
   {
      mRoot.calcCoords ();
   } // calcCoords()

   // animation section
   private float mAnimationOffset = 0;

   /**
    * Maps the overall growth offset 0..1 to a scale for one level. Level 1 grows over the whole
    * range, level 2 from 0.4, level 3 from 0.7 and level 4 from 0.8; each is 0 before its start
    * and reaches 1 at offset 1. Example: offset 0.7 gives level 2 (0.7 - 0.4) / 0.6 = 0.5 and
    * level 3 zero. Other levels stay at full size.
    */
   private PointF getAnimatedCoordinates (int level, float offset)
   {
      if (level == 1)
      {
         return new PointF (offset, offset);
      } // if
      else if (level == 2)
      {
         if (offset < 0.4f)
            return new PointF (0f, 0f);

         offset = (offset - 0.4f) / 0.6f;
         return new PointF (offset, offset);
      } // else
      else if (level == 3)
      {
         if (offset < 0.7f)
            return new PointF (0f, 0f);

         offset = (offset - 0.7f) / 0.3f;
         return new PointF (offset, offset);
      } // else
      else if (level == 4)
      {
         if (offset < 0.8f)
            return new PointF (0f, 0f);

         offset = (offset - 0.8f) / 0.19999999f;
         return new PointF (offset, offset);
      } // else

      return new PointF (1f, 1f);
   } // getAnimatedCoordinates (level, offset)

   /**
    * Fits the drawing area, reloads bitmaps and positions, then redraws; nodes are included only
    * once growth has finished.
    */
   public void surfaceChanged (SurfaceHolder holder, int format, int w, int h)
   {
      Log.e (LOG_TAG, "surfaceChanged");

      mAllWidth = w;
      mAllHeight = h;

      // The area starts at 80% of the surface, then one side is shrunk to a 0.66 (portrait) or 1.5
      // (landscape) width-to-height ratio. Example 1080 × 1920: 864 × 1536, then the height
      // becomes 864 / 0.66 = 1309.
      float ratio = w < h ? 0.66f : 1.5f;

      float p = 0.8f;

      mWidth = (int) (w * p);
      mHeight = (int) (h * p);

      if (mWidth < mHeight * ratio)
         mHeight = (int) (mWidth / ratio);
      else
         mWidth = (int) (mHeight * ratio);

      // Centred horizontally and placed three quarters of the way down the spare height: (1920 -
      // 1309) × 0.75 = 458. If the area's bottom would then end above 86% of the surface, it is
      // moved so that exactly 14% of the height lies below it.
      mLeft = (w - mWidth) / 2;
      mTop = (int) ((h - mHeight) * 0.75f);

      if ((mTop + mHeight) / (float) h < 0.86f)
         mTop = h - mHeight - (int) (0.14f * h);

      createBitmaps (w, h);
      calcCoords ();

      Redraw (mAnimationOffset == 1f ? RedrawMode.Full : RedrawMode.WithoutNodes);
   } // surfaceChanged (holder, format, w, h)

   public void surfaceCreated (SurfaceHolder holder)
   {
      Log.e (LOG_TAG, "surfaceCreated");
   } // surfaceCreated (holder)

   public void surfaceDestroyed (SurfaceHolder holder)
   {
   } // surfaceDestroyed (holder)

   /**
    * Identity matrix set on the canvas at each Redraw; drawLine composes its per-branch transform
    * with it.
    */
   private Matrix mMatrix = null;

   /**
    * OnlyBG draws just the background; WithoutNodes adds the branches; SomeNodes also adds the
    * first mAnimateNode entries of mNodesOrdered; Full adds every node and the bug.
    */
   private enum RedrawMode {OnlyBG, WithoutNodes, SomeNodes, Full};

   /**
    * Paints one frame synchronously on the calling thread into the locked surface canvas.
    */
   private void Redraw (RedrawMode redrawMode)
   {
      Log.e (LOG_TAG, "Redraw mAnimationOffset=" + mAnimationOffset + " redrawMode="+redrawMode.name());
      long onTime = System.currentTimeMillis ();

      SurfaceHolder sh = getHolder ();

      Canvas canvas = null;

      try
      {
         // lockCanvas returns null when no surface is available; the resulting
         // NullPointerException is caught below and the frame is dropped.
         canvas = sh.lockCanvas ();
         synchronized (sh)
         {
            // The background is drawn as is when it matches the surface size, otherwise stretched
            // over the whole surface.
            if ((mBackgroundBmp.getWidth () == mAllWidth) &&
                  (mBackgroundBmp.getHeight () == mAllHeight))
               canvas.drawBitmap (mBackgroundBmp, 0, 0, null);
            else
               canvas.drawBitmap (mBackgroundBmp,
                    new Rect (0, 0, mBackgroundBmp.getWidth (),
                       mBackgroundBmp.getHeight ()),
                    new Rect (0, 0, mAllWidth, mAllHeight), null);

            if (redrawMode != RedrawMode.OnlyBG) {
               mMatrix = new Matrix();
               canvas.setMatrix (mMatrix);

               // Branches go first so that node images cover their ends.
               mRoot.drawLines (canvas);
               if (redrawMode == RedrawMode.Full) {
                  mRoot.drawNodes (canvas);
                  mRoot.drawBugs(canvas);
               }
               else if (redrawMode == RedrawMode.SomeNodes) {
                  for (int i = 0; i < mAnimateNode; i++)
                  {
                     if (i < mNodesOrdered.size ())
                        mNodesOrdered.get (i).drawSelfNode (canvas);
                  }

                  // The bug appears only once every node is visible.
                  if (mAnimateNode == mNodesOrdered.size ())
                     mRoot.drawBugs (canvas);
               } // if

            } // if
         } // synchronized
      }
      catch (NullPointerException e) {
         e.printStackTrace();
      } // catch
      finally
      {
         // Posting happens only for a canvas that was actually locked.
         if (canvas != null)
         {
            try {
               sh.unlockCanvasAndPost (canvas);
            } // try
            catch (NullPointerException e) {
               e.printStackTrace();
            } // catch

         } // if
      } // finally

      // Running average of frame time across all instances, for the log.
      time_sum = time_sum + System.currentTimeMillis () - onTime;
      ++time_count;
      Log.e (LOG_TAG, "Redraw time=" + time_sum/time_count);

   } // Redraw (redrawMode)

   private static long time_sum = 0;
   private static int time_count = 0;

   /**
    * Returns to the ungrown state and stops any reveal sequence. Positions are not recomputed
    * until the next animate call or surface change.
    */
   public void resetAnimation ()
   {
      mAnimationOffset = 0f;

      if (mNodesAnimation != null) {
         mNodesAnimation.cancel (true);
         mNodesAnimation = null;
      } // if
   }

   /**
    * All nodes sorted by level, then index; SomeNodes draws a prefix of this list.
    */
   private ArrayList<Node> mNodesOrdered = new ArrayList<Node> ();

   /**
    * offset is a growth percentage, e.g. 50 gives 0.5. Positions are recomputed, and only the
    * background and branches are drawn.
    */
   public void animate (int offset)
   {
      mAnimationOffset = offset / 100f;

      calcCoords ();
      Redraw (RedrawMode.WithoutNodes);
   } // animate (int offset)

   /**
    * The running reveal sequence, if any.
    */
   private AsyncTask <Void, Integer, Void> mNodesAnimation = null;
   /**
    * How many entries of mNodesOrdered the SomeNodes mode draws.
    */
   private int mAnimateNode = 0;

   /**
    * Reveals nodes one per step every 70 ms, with progress handled on the UI thread. It then shows
    * everything at once with a bell, and runs onFinish when the task completes without being
    * cancelled.
    */
   public void animatePopFruits (final Runnable onFinish) {
      if (mNodesAnimation != null)
      {
         mNodesAnimation.cancel (true);
         mNodesAnimation = null;
      } // if

      mNodesAnimation = new AsyncTask <Void, Integer, Void> ()
      {
         @Override
         protected Void doInBackground (Void... arg0)
         {
            publishProgress(0);
            // Publishes 0, then 1 to size - 8, which is size - 7 updates. With the 15 nodes of a
            // full four-level tree that makes eight: the first seven each reveal one node of
            // levels 1 to 3 with a pop, and the eighth shows every node, including the eight on
            // level 4, with the bell.
            for (int i=1; i < mNodesOrdered.size()-8+1; i++) {
               // cancel(true) interrupts the sleep; the interruption is only logged, and this
               // check then ends the loop. AsyncTask does not deliver progress published after
               // cancellation.
               if (isCancelled()) break;
               try
               {
                  Thread.sleep (70);
               } // try
               catch (InterruptedException e)
               {
                  e.printStackTrace ();
               } // catch

               publishProgress(i);
            } // for
            return null;
         } // doInBackground (void params)

         @Override
         protected void onProgressUpdate (Integer ... values) {
            // The published value is ignored; mAnimateNode counts the steps.
            if (mAnimateNode < 8-1) {
               ++mAnimateNode;
               Redraw(RedrawMode.SomeNodes);
               SoundManager.create().playPop();
            } // if
            else {
               mAnimateNode= mNodesOrdered.size();
               Redraw(RedrawMode.Full);
               SoundManager.create().playBell();
            } // else
         } // onProgressUpdate ()

         // AsyncTask skips this after a cancel, so onFinish runs only for a completed sequence.
         // The offset is then marked finished, so later surface changes draw every node.
         @Override
         protected void onPostExecute (Void Nothing) {
            if ( onFinish != null)
               onFinish.run ();

            mAnimationOffset = 1f;
         }
      };

      // Reset before starting, so the first update shows only the root.
      mAnimateNode = 0;
      mNodesAnimation.execute ();
   } // animatePopFruits (onFinish)

   /**
    * Drawing-area size when the static bitmaps were created; scaling in drawNode and drawBug is
    * relative to it.
    */
   private static int mInitialWidth, mInitialHeight;

   /**
    * Draws only the background, without changing the animation state.
    */
   public void hideTree ()
   {
      Redraw (RedrawMode.OnlyBG);
   }

   /**
    * Sets the tree grown (true) or ungrown (false) without redrawing; this takes effect at the
    * next position calculation.
    */
   public void showTree (boolean normal)
   {
      mAnimationOffset = normal ? 1f : 0f;
   }

   /**
    * Restarts growth from zero with a TreeAnimation on this view. When that animation ends, the
    * reveal sequence runs, followed by onFinish.
    */
   public void animateTree (final Runnable onFinish)
   {
      resetAnimation ();

      Animation a = new TreeAnimation (this);

      a.setAnimationListener (new Animation.AnimationListener ()
      {
         public void onAnimationStart (Animation animation) {}

         public void onAnimationRepeat (Animation animation) {}

         public void onAnimationEnd (Animation animation)
         {
            animatePopFruits(onFinish);
         } // onAnimationEnd (animation)
      });

      this.startAnimation (a);
   } // animateTree (onFinish)

} // TreeCanvas
