/*
 * Loads the picture named by the "uri" extra, cuts it into nine equal tiles and shows them in a
 * three-column grid of image views, each tagged with its cell index. order maps each cell to its
 * tile, and swap is where it changes, keeping both views in step. Creation shuffles until the
 * order is not solved; a tap then dims a cell, the next tap swaps the two, and a toast follows
 * once order is back to 0..8.
 */
package com.tordarel.bighead.photo.sticker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * The picture at the extra "uri" cut into a 3x3 grid of shuffled tiles. A tap on one tile and then
 * on another swaps them; once every tile is in place a toast says the puzzle is solved.
 */
public class StartPuzzle extends Activity implements View.OnClickListener {
    private static final int SIZE = 3;

    private Bitmap[] tiles = new Bitmap[SIZE * SIZE];
    private ImageView[] cells = new ImageView[SIZE * SIZE];
    /** order[cell] is the tile that the cell shows. */
    int[] order = new int[SIZE * SIZE];
    private int selected = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra("uri");
        Bitmap picture;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            picture = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            finish();
            return;
        }

        // Integer division drops any remainder: a 100-pixel-wide picture gives 33-pixel tiles, and
        // its last column of pixels is never shown.
        int tileWidth = picture.getWidth() / SIZE;
        int tileHeight = picture.getHeight() / SIZE;
        int cellWidth = getResources().getDisplayMetrics().widthPixels / SIZE;
        // Cell height keeps the tile's shape: on a 720-pixel-wide screen with 40x30 tiles each
        // cell is 240 by 180.
        int cellHeight = cellWidth * tileHeight / tileWidth;
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(SIZE);
        for (int i = 0; i < tiles.length; i++) {
            // Tile i comes from column i % 3 and row i / 3, so tile 5 is column 2 of row 1.
            tiles[i] = Bitmap.createBitmap(picture, i % SIZE * tileWidth, i / SIZE * tileHeight,
                    tileWidth, tileHeight);
            order[i] = i;
            cells[i] = new ImageView(this);
            cells[i].setImageBitmap(tiles[i]);
            cells[i].setScaleType(ImageView.ScaleType.FIT_XY);
            cells[i].setTag(i);
            cells[i].setOnClickListener(this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cellWidth;
            params.height = cellHeight;
            grid.addView(cells[i], params);
        }
        Random random = new Random();
        // A Fisher-Yates shuffle, repeated while it lands back on the solved order, so the grid
        // never opens solved.
        while (isSolved()) {
            for (int i = order.length - 1; i > 0; i--) {
                swap(i, random.nextInt(i + 1));
            }
        }
        setContentView(grid);
    }

    @Override
    public void onClick(View v) {
        int cell = (Integer) v.getTag();
        if (selected < 0) {
            selected = cell;
            v.setAlpha(0.5f);
            return;
        }
        // A second tap on the selected cell swaps it with itself, which only clears the selection.
        cells[selected].setAlpha(1f);
        swap(selected, cell);
        selected = -1;
        if (isSolved()) {
            Toast.makeText(this, R.string.solved, Toast.LENGTH_LONG).show();
        }
    }

    private void swap(int a, int b) {
        int tile = order[a];
        order[a] = order[b];
        order[b] = tile;
        cells[a].setImageBitmap(tiles[order[a]]);
        cells[b].setImageBitmap(tiles[order[b]]);
    }

    private boolean isSolved() {
        for (int i = 0; i < order.length; i++) {
            if (order[i] != i) {
                return false;
            }
        }
        return true;
    }
}
