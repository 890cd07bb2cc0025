package com.sr;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import recieptservice.com.recieptservice.service.PrinterService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SrPrinterTest {

    @Test
    public void commandsQueuedBeforeTheServiceBindsArePrintedInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrinterService service = Robolectric.setupService(PrinterService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService"),
                service.onBind(null));

        SrPrinter printer = SrPrinter.getInstance(app);
        printer.printText("Order 7\n");
        printer.printQRCode("https://example.org/o/7", 4, 1);
        printer.nextLine(1);
        ShadowLooper.idleMainLooper();
        printer.printText("Thank you\n");

        String out = new String(Files.readAllBytes(new File(service.getFilesDir(), PrinterService.OUTPUT).toPath()),
                StandardCharsets.UTF_8);
        assertEquals("Order 7\n[QR https://example.org/o/7]\n\nThank you\n", out);
    }
}
