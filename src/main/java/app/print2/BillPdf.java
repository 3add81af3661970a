package app.print2;

import app.logic.BusinessHelper;
import correction.ErrorLevel;
import app.enums.Country2;
import app.enums.PrinterPaper;
import app.holder.ErrorReporter;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.solver.StringUtil;
import app.util.AppUtils;
import app.util.ViewUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import barcode.hints.EncodeException;

import barcode.grid.BitGrid;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.monitor.Log;

import pdflib.ItemClickListener;
import pdflib.ListMenuPresenter;
import pdflib.PageSizes;
import pdflib.PdfDocument;
import pdflib.PdfImage;
import pdflib.ProgressController;
import pdflib.Rollback;

import qrencoder.ModuleMatrix;
import qrencoder.QrEncoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.a1.blagajna.R;

public final class BillPdf {
    public final File file;
    public final String fileName;
    public final String body;
    public final ArrayList paragraphs;
    public boolean generated;
    public ItemClickListener writer;
    public String header;
    public String footer;
    public String logoPictureUid;
    public String summary;
    public int separatorLength;

    public BillPdf(String fileName, String body) {
        File pdfFile = null;
        this.generated = false;
        this.writer = null;
        this.header = null;
        this.footer = null;
        this.paragraphs = new ArrayList();
        this.logoPictureUid = null;
        this.summary = null;
        this.separatorLength = 48;
        if (FiscalConfig.getPrinterSavePath() != null) {
            File dir = AppUtils.getExportDir(FiscalConfig.getPrinterSavePath(), "MobilnaBlagajna/Print");
            pdfFile = new File(dir, StringUtil.withExtension(fileName, ".pdf"));
        }
        this.file = pdfFile;
        this.body = body;
        this.fileName = StringUtil.withExtension(fileName, ".pdf");
    }

    public final ListMenuPresenter newPage(PdfDocument pdf) throws IOException {
        ItemClickListener w = this.writer;
        float[] s = new float[]{PageSizes.A4[0], PageSizes.A4[1]};
        ListMenuPresenter p = new ListMenuPresenter();
        p.elements = new ArrayList();
        p.fillColor = new float[]{0.0f, 0.0f, 0.0f};
        p.strokeColor = new float[]{0.0f, 0.0f, 0.0f};
        p.lineWidth=-1f;
        p.dashPattern="[] 0";
        new ArrayList();

        p.writer = w;
        p.images = new ArrayList();
        p.links = new ArrayList();
        p.annotations = new ArrayList();
        p.pageWidth = s[0];
        p.pageHeight = s[1];
        p.contents = new ByteArrayOutputStream(8192);
        ArrayList pages = this.writer.pages;
        int i = pages.size();
        if (i > 0) {
            ListMenuPresenter prevPage = (ListMenuPresenter) pages.get(i - 1);
            this.writer.closePage(prevPage);
        }
        pages.add(p);
        if (this.header != null) {
            new ProgressController(pdf, new String[]{this.header}).layoutText(p);
        }
        if (this.footer != null) {
            ProgressController pc = new ProgressController(pdf, new String[]{this.footer});
            pc.x = 0.0f;
            pc.y = 820.0f;
            pc.layoutText(p);
        }
        return p;
    }

    public final void openPdf() {
        if (this.generated) {
            File file = this.file;
            String filename = this.fileName;
            Context context = PantheonRAApplication.instance;
            try {
                AppUtils.copyToFilesDir(context, filename, "pdf", file);
            } catch (IOException e) {
                Log.debugWithException("PdfUtil", "Error creating file provider for email", e);
                ViewUtil.showShortToastResource(R.string.label_error_no_app_to_handle_pdf);
                return;
            }
            Uri uri =  FileProvider.getUriForFile(context, PantheonRAApplication.instance.getPackageName() + ".provider", new File(new File(context.getFilesDir(), "pdf"), filename));
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "Open file");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                PantheonRAApplication.instance.startActivity(chooser);
            } catch (Exception ex) {
                Log.log(5, "PdfUtil", "No app to handle PDF");
                ErrorReporter.report(ex, R.string.label_error_no_app_to_handle_pdf);
            }
        }
    }

    public final void generate() {
        List paragraphs = this.paragraphs;
        if (!TextUtils.isEmpty(this.body)) {
            ItemClickListener canvas = this.writer;
            File file = this.file;
            BufferedOutputStream out = null;
            if (canvas == null) {
                try {
                    this.writer = new ItemClickListener(out = new BufferedOutputStream(new FileOutputStream(file)));
                } catch (FileNotFoundException ex) {
                    Log.errorWithException("PdfWriter", "error creating file", ex);
                    ErrorReporter.report(ex, R.string.error_pdf_creating_file);
                    return;
                } catch (Exception ex) {
                    Log.errorWithException("PdfWriter", "error creating PDF object", ex);
                    ErrorReporter.report(ex, R.string.error_pdf_writing);
                    return;
                }
            }
            try {
                PdfDocument doc = ConfigStore.getBoolean("printer_hr_slova") ? new PdfDocument(this.writer, PantheonRAApplication.instance.getAssets().open("fonts/DroidSansMono.ttf")) : new PdfDocument(this.writer);
                doc.setFontSize(10.0f);
                ListMenuPresenter p = newPage(doc);
                float startY = 50.0f;
                if (this.logoPictureUid != null && new Picture().get(this.logoPictureUid) != null) {
                    Bitmap bitmap = new Picture().get(this.logoPictureUid).getBitmap(512);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    bos.toByteArray();
                    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                    PdfImage png=new PdfImage(writer,bis);
                    float logoScale = 50.0f / ((float) bitmap.getHeight());
                    png.x = 50.0f;
                    png.y = 50.0f;
                    png.scaleX *= logoScale;
                    png.scaleY *= logoScale;
                    png.draw(p);
                    startY = 100.0f;
                }
                // lines per page
                float maxLength=55;
                float[] endPosition = new float[0];
                String[] lines = TextUtils.split(body, "\n");
                if(lines.length>maxLength){
                    for(int i=0; i*maxLength<(lines.length) ;i++){
                        int j=((i)*(int)maxLength);
                        int k=(i+1)*(int)maxLength;
                        if(k>lines.length){ k=(int)lines.length; }
                        String[] pageLines=Arrays.copyOfRange(lines,j,k);
                        ProgressController progressController = new ProgressController(doc, pageLines);
                        progressController.x = 50.0f;
                        progressController.y = startY;
                        endPosition = progressController.layoutText(p);
                        if((i+1)*(int)maxLength<lines.length){ p=newPage(doc); }
                    }
                }else{
                    ProgressController progressController = new ProgressController(doc, lines);
                    progressController.x = 50.0f;
                    progressController.y = startY;
                    endPosition = progressController.layoutText(p);
                }
                Log.log(3, "PdfWriter", "End writing position: " + Arrays.toString(endPosition));
                if (!paragraphs.isEmpty()) {
                    startY = endPosition.length == 2 ? endPosition[1] + 15.0f : 50.0f;
                    for (Object ref : paragraphs) {
                        String paragraph = (String) ref;
                        if (!TextUtils.isEmpty(paragraph)) {
                            // a code (a UPN code with the summary above it) that would reach the footer line (y 820) starts a new page
                            float height = BusinessHelper.isUpnQr(paragraph) ? (TextUtils.isEmpty(this.summary) ? 102.0f : 144.0f) : 90.0f;
                            if (startY + height > 820.0f) {
                                p = newPage(doc);
                                startY = 50.0f;
                            }
                            if (BusinessHelper.isUpnQr(paragraph)) {
                                startY = drawSummary(p, doc, startY);
                                startY = drawUpnCode(p, paragraph, startY);
                            }else {
                                startY = drawQrCode(p, paragraph, startY);
                            }

                        }
                    }
                }
                this.writer.finish();
            } catch (Exception ex) {
                Log.errorWithException("PdfWriter", "error creating PDF object", ex);
                ErrorReporter.report(ex, R.string.error_pdf_writing);
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                this.writer = null;
                return;
            }
            this.generated = true;
            AppUtils.publishToTree(file, FiscalConfig.getPrinterSavePath());
            Uri.fromFile(file);
        }
    }

    public final void sendByEmail(String subject, String[] receivers) {
        if (this.generated) {
            File file = this.file;
            String filename = this.fileName;
            Context context = PantheonRAApplication.instance;
            try {
                AppUtils.copyToFilesDir(context, filename, "pdf", file);
            } catch (IOException e) {
                Log.debugWithException("PdfUtil", "Error creating file provider for email", e);
                ViewUtil.showShortToastResource(R.string.label_error_no_app_to_handle_pdf);
                return;
            }
            Uri uri = FileProvider.getUriForFile(context, PantheonRAApplication.instance.getPackageName() + ".provider", new File(new File(context.getFilesDir(), "pdf"), filename));
            Intent email = new Intent("android.intent.action.SEND");
            email.setType("application/pdf");
            if (receivers != null) {
                email.putExtra("android.intent.extra.EMAIL", receivers);
            }
            email.putExtra("android.intent.extra.SUBJECT", subject);
            email.putExtra("android.intent.extra.STREAM", uri);
            try {
                Intent chooser = Intent.createChooser(email, receivers != null ? PantheonRAApplication.instance.getString(R.string.label_send_email_chooser) : PantheonRAApplication.instance.getString(R.string.label_share));
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PantheonRAApplication.instance.startActivity(chooser);
            } catch (Exception ex) {
                Log.log(5, "PdfUtil", "No app to email PDF");
            }
        }
    }

    public final void setParagraphs(List paragraphs) {
        List paragraphs2 = this.paragraphs;
        paragraphs2.clear();
        if (paragraphs != null) {
            for (String paragraph : (List<String>)paragraphs) {
                if (!TextUtils.isEmpty(paragraph)) {
                    paragraphs2.add(paragraph);
                }
            }
        }
    }


    public final void loadLogo() {
        this.logoPictureUid = ConfigStore.getString("printer_bill_logo_picture_uid");
    }

    public final float drawQrCode(ListMenuPresenter p, String content, float startY) throws Exception {
        float w = p.pageWidth;
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO && FiscalConfig.getCountry() != Country2.SERBIA && content.length() <= 512) {
            Rollback qr = new Rollback();
            qr.data = content.getBytes("UTF-8");
            int bestMask = 0;
            int bestMask2 = 0;
            // pick the mask with the lowest penalty score
            for (int m = 0; m < 8; m++) {
                qr.setMask(m, true);
                int i = 0;
                for (int k1 = 0; k1 < 33; k1++) {
                    for (int k2 = 0; k2 < 33; k2++) {
                        boolean dark = qr.getModule(k1, k2);
                        int c = 0;
                        for (int j = -1; j <= 1; j++) {
                            int t = k1 + j;
                            if (t >= 0 && 33 > t) {
                                for (int j2 = -1; j2 <= 1; j2++) {
                                    int t1 = k2 + j2;
                                    if (t1 >= 0 && 33 > t1 && (j != 0 || j2 != 0) && dark == qr.getModule(t, t1)) {
                                        c++;
                                    }
                                }
                            }
                        }
                        if (c > 5) {
                            i += (c - 2);
                        }
                    }
                }
                for (int k1 = 0; k1 < 32; k1++) {
                    for (int k2 = 0; k2 < 32; k2++) {
                        int mc = 0 + (qr.getModule(k1, k2) ? 1 : 0);
                        int t = k1 + 1;
                        if (qr.getModule(t, k2)) {
                            mc++;
                        }
                        int t1 = k2 + 1;
                        if (qr.getModule(k1, t1)) {
                            mc++;
                        }
                        if (qr.getModule(t, t1)) {
                            mc++;
                        }
                        if (mc == 0 || mc == 4) {
                            i += 3;
                        }
                    }
                }
                for (int k1 = 0; k1 < 33; k1++) {
                    for (int k2 = 0; k2 < 33 - 6; k2++) {
                        if (qr.getModule(k1, k2) && !qr.getModule(k1, k2 + 1) && qr.getModule(k1, k2 + 2) && qr.getModule(k1, k2 + 3) && qr.getModule(k1, k2 + 4) && !qr.getModule(k1, k2 + 5) && qr.getModule(k1, k2 + 6)) {
                            i += 40;
                        }
                    }
                }
                for (int k1 = 0; k1 < 33; k1++) {
                    for (int k2 = 0; k2 < 33 - 6; k2++) {
                        if (qr.getModule(k2, k1) && !qr.getModule(k2 + 1, k1) && qr.getModule(k2 + 2, k1) && qr.getModule(k2 + 3, k1) && qr.getModule(k2 + 4, k1) && !qr.getModule(k2 + 5, k1) && qr.getModule(k2 + 6, k1)) {
                            i += 40;
                        }
                    }
                }
                int c2 = 0;
                for (int k1 = 0; k1 < 33; k1++) {
                    for (int k2 = 0; k2 < 33; k2++) {
                        if (qr.getModule(k2, k1)) {
                            c2++;
                        }
                    }
                }
                int k3 = i + (Math.abs((c2 * 100) / 33 / 33 - 50) / 5) * 10;
                if (m == 0 || bestMask2 > k3) {
                    bestMask2 = k3;
                    bestMask = m;
                }
            }
            int mask = bestMask;
            qr.setMask(mask, false);
            qr.offsetX = Math.max(50.0f, (w - 90.0f) / 2.0f);
            qr.offsetY = startY;
            for (int k1 = 0; k1 < qr.matrix.length; k1++) {
                for (int k2 = 0; k2 < qr.matrix.length; k2++) {
                    if (qr.getModule(k1, k2)) {
                        float x = (((float) k2) * 2.0f) + qr.offsetX;
                        float y = (((float) k1) * 2.0f) + qr.offsetY;
                        p.moveTo(x, y);
                        p.lineTo(x + 2.0f, y);
                        p.lineTo(x + 2.0f, y + 2.0f);
                        p.lineTo(x, y + 2.0f);
                        p.write("f\n");
                    }
                }
            }
        } else {
            BitGrid matrix = BusinessHelper.renderQrMatrix(256, 256, content);
            int width = matrix.width;
            int height = matrix.height;
            Bitmap bitMap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    bitMap.setPixel(i, j, matrix.isDark(i, j) ? -16777216 : -1);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitMap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            PdfImage img=new PdfImage(this.writer,new ByteArrayInputStream(bytes.toByteArray()));
            float scale = 90.0f / ((float) bitMap.getHeight());
            img.x = Math.max(50.0f, (w - (((float) bitMap.getWidth()) * scale)) / 2.0f);
            img.y = startY;
            img.scaleX *= scale;
            img.scaleY *= scale;
            img.draw(p);
        }
        return startY + 90.0f + 12.0f;
    }

    public static float drawUpnCode(ListMenuPresenter p, String content, float startY) {
        ModuleMatrix matrix = null;
        if (!TextUtils.isEmpty(content) && BusinessHelper.isUpnQr(content)) {
            try {
                matrix = (ModuleMatrix) QrEncoder.encode(content, ErrorLevel.M, BusinessHelper.buildQrEncodeHints()).result;
            } catch (EncodeException e) {
                Log.warnWithException("UpnQrCodeUtil", "UPN matrix encode failed", e);
            }
        }
        if (matrix == null) {
            return startY;
        }
        int modules = matrix.columns;
        byte[][] cells = (byte[][]) matrix.cells;
        int quiet = 4;
        // cell size so that the code including its quiet zone has a fixed width
        float cell = (float) 101.9991968503937 / (modules + (2.0f * quiet));
        float size = cell * (quiet + modules + quiet);
        float s1 = Math.max(50.0f, (p.pageWidth - size) / 2.0f);
        for (int row = 0; row < modules; row++) {
            int h;
            // draw each horizontal run of dark modules as one rectangle
            for (int i = 0; i < modules; i = h) {
                for (; i < modules && cells[row][i] != 1; i++) {}
                for (h = i; h < modules && cells[row][h] == 1; h++) {}
                if (i < h) {
                    float x = ((float) (quiet + i)) * cell + s1;
                    float y = (((float) (quiet + row)) * cell) + startY;
                    float w = ((float) (h - i)) * cell;
                    p.applyStyle(" ", " ");
                    if (p.lineWidth != 0.3f) {
                        p.lineWidth = 0.3f;
                        p.writeNumber(0.3f);
                        p.write(" w\n");
                    }
                    if (!"[] 0".equals(p.dashPattern)) {
                        p.dashPattern = "[] 0";
                        p.write("[] 0");
                        p.write(" d\n");
                    }
                    p.setColor(0);
                    p.moveTo(x, y);
                    p.lineTo(x + w, y);
                    p.lineTo(x + w, cell + y);
                    p.lineTo(x, cell + y);
                    p.write("f\n");
                    p.endPath();
                }
            }
        }
        return (startY + size) + 12.0f;
    }

    public final float drawSummary(ListMenuPresenter page, PdfDocument pdf, float startY) {
        if (!TextUtils.isEmpty(this.summary) && (TextUtils.isEmpty(this.body) || !this.body.contains(this.summary.trim()))) {
            String printerModel = ConfigStore.getString("printer_model");
            int length = 80;
            PrinterPaper paper = (PrinterPaper) PrinterPaper.BY_CODE.get(printerModel);
            StringBuffer instanceSB = new StringBuffer();
            if (paper == PrinterPaper.POS_58) {
                length = 32;
            } else if (paper == PrinterPaper.POS_80) {
                length = 42;
            }
            char[] charArray = new char[length];
            final String fullL = new String(charArray).replace("\u0000", "-");
            char[] doubleChars = new char[length];
            final String doubleL = new String(doubleChars).replace("\u0000", "=");
            char[] thinChars = new char[this.separatorLength];
            String thinL = new String(thinChars).replace("\u0000", "-") + "\n";
            char[] doubleMediumChars = new char[this.separatorLength];
            final String doubleM = new String(doubleMediumChars).replace("\u0000", "=");
            instanceSB.append(thinL);
            String text = instanceSB.toString();
            if (text == null) {
                text = "";
            }
            String[] lines = new String[1];
            lines[0] = text.trim();
            ProgressController pc = new ProgressController(pdf, lines);
            pc.x = 50.0f;
            pc.y = startY;
            float pos = pc.layoutText(page)[1] + 8.0f;
            String[] summaryLines = new String[1];
            summaryLines[0] = this.summary.trim();
            ProgressController summaryPc = new ProgressController(pdf, summaryLines);
            summaryPc.x = 50.0f;
            summaryPc.y = pos;
            return summaryPc.layoutText(page)[1] + 10.0f;
        }
        return startY;
    }

}
