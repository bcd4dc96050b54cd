/**
 * Module dependencies. The export lets JavaFX create the Application classes by reflection.
 */
module com.mycompany.sigge {
    requires org.json;
    requires javafx.controls;
    requires java.desktop;
    requires org.apache.pdfbox.io;
    requires org.apache.pdfbox;
    requires escpos.coffee;

    exports com.mycompany.sigge;
}
