package com.obmelio.pincontrol;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.pincontrol): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class PinControl {
    public void exit_check() {
    }
    public void hide_surface() {
    }
    public void close_pincontrol() {
    }
    public void open_pincontrol() {
    }
    public void set_asterisk_count(int arg0, int arg1) {
    }
    public void set_pinmode(int arg0) {
    }
    public void show_new_pad() {
    }
    public int get_next_event(int[] arg0, int[] arg1, byte[] arg2) {
        return 0;
    }
    public void display_asterisk(int arg0) {
    }
}
