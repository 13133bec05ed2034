/*
 * Holds a text response, an identifier and a list of products, each of which can carry credit
 * terms; Lombok generates accessors, equals, hashCode, toString and both constructors for all
 * three classes.
 */
package com.web.marcimex.web.data.lhia;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResponseLhia {
    /**
     * The all-arguments constructor takes fields in this declared order, so reordering them
     * changes its signature.
     */
    private String response;
    private String uuid;
    private List<LhiaProduct> listProductVectorial;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class LhiaProduct{
        private int id;
        private int skuId;
        private String descripcion;
        private String titulo;
        private String resumen;
        private String categoria;
        private String categoriaGlobal;
        private String subCategoria;
        private String tipoProducto;
        private String marca;
        private String link;
        private String imagenUrl;
        /**
         * Prices are kept as text, so no numeric format is enforced here.
         */
        private String precio;
        private int cantidad;
        private String productCategory;
        private String template;
        private String addProductUrl;
        /**
         * Stays null unless set, since the no-argument constructor leaves it unfilled.
         */
        private CreditInfo creditInfo;
    }
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class CreditInfo{
        private String precioCredito;
        private int plazo;
        private String cuota;

    }
}
