<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the XSL-FO of a document template into HTML (XHTMLDocument): page sequences, header and footer
     become div elements, blocks div, inlines span, tables table, graphics img; FO properties that are
     CSS properties become the element's style. Page numbers have no meaning in HTML and are left out. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format" exclude-result-prefixes="fo">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <!-- FO properties that are no CSS property, or that are written in another way below. -->
  <xsl:variable name="notCss" select="('id', 'src', 'flow-name', 'master-reference', 'master-name', 'region-name',
    'extent', 'column-width', 'number-columns-spanned', 'number-rows-spanned', 'table-layout', 'border-collapse',
    'border-spacing', 'linefeed-treatment', 'white-space-collapse', 'wrap-option', 'break-after', 'break-before',
    'display-align', 'relative-align', 'content-width', 'content-height', 'space-before', 'space-after',
    'space-before.conditionality', 'space-after.conditionality', 'ref-id', 'writing-mode')"/>

  <xsl:template match="fo:root">
    <html>
      <head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/></head>
      <body><xsl:apply-templates select="fo:page-sequence"/></body>
    </html>
  </xsl:template>

  <xsl:template match="fo:page-sequence">
    <div class="page-sequence">
      <xsl:apply-templates select="fo:static-content[@flow-name = 'xsl-region-before']"/>
      <xsl:apply-templates select="fo:flow"/>
      <xsl:apply-templates select="fo:static-content[@flow-name = 'xsl-region-after']"/>
    </div>
  </xsl:template>

  <xsl:template match="fo:static-content">
    <div class="{if (@flow-name = 'xsl-region-before') then 'header' else 'footer'}"><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="fo:flow">
    <div class="body"><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="fo:block | fo:block-container">
    <div><xsl:call-template name="style"/><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="fo:inline | fo:wrapper">
    <span><xsl:call-template name="style"/><xsl:apply-templates/></span>
  </xsl:template>

  <xsl:template match="fo:basic-link">
    <a href="{replace(@external-destination, '^url\(''?(.*?)''?\)$', '$1')}"><xsl:call-template name="style"/><xsl:apply-templates/></a>
  </xsl:template>

  <xsl:template match="fo:table">
    <table>
      <xsl:call-template name="style"/>
      <xsl:if test="@border-spacing"><xsl:attribute name="cellspacing" select="replace(@border-spacing, '[^0-9.]', '')"/></xsl:if>
      <xsl:if test="fo:table-column">
        <colgroup><xsl:for-each select="fo:table-column"><col style="width:{@column-width}"/></xsl:for-each></colgroup>
      </xsl:if>
      <xsl:apply-templates select="fo:table-header | fo:table-body | fo:table-footer"/>
    </table>
  </xsl:template>

  <xsl:template match="fo:table-header"><thead><xsl:apply-templates/></thead></xsl:template>
  <xsl:template match="fo:table-body"><tbody><xsl:apply-templates/></tbody></xsl:template>
  <xsl:template match="fo:table-footer"><tfoot><xsl:apply-templates/></tfoot></xsl:template>
  <xsl:template match="fo:table-row"><tr><xsl:call-template name="style"/><xsl:apply-templates/></tr></xsl:template>

  <xsl:template match="fo:table-cell">
    <td>
      <xsl:if test="@number-columns-spanned"><xsl:attribute name="colspan" select="@number-columns-spanned"/></xsl:if>
      <xsl:if test="@number-rows-spanned"><xsl:attribute name="rowspan" select="@number-rows-spanned"/></xsl:if>
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </td>
  </xsl:template>

  <xsl:template match="fo:list-block"><ul><xsl:call-template name="style"/><xsl:apply-templates select="fo:list-item"/></ul></xsl:template>
  <xsl:template match="fo:list-item"><li><xsl:apply-templates select="fo:list-item-body"/></li></xsl:template>
  <xsl:template match="fo:list-item-body"><xsl:apply-templates/></xsl:template>

  <xsl:template match="fo:external-graphic">
    <img src="{replace(@src, '^url\(''?(.*?)''?\)$', '$1')}">
      <xsl:variable name="size" select="(if (@content-width) then concat('width:', @content-width) else ()),
        (if (@content-height) then concat('height:', @content-height) else ())"/>
      <xsl:if test="exists($size)"><xsl:attribute name="style" select="string-join($size, ';')"/></xsl:if>
    </img>
  </xsl:template>

  <xsl:template match="fo:page-number | fo:page-number-citation | fo:layout-master-set"/>

  <!-- The CSS of an FO element: its CSS-like properties, and the ones that map to another CSS property. -->
  <xsl:template name="style">
    <xsl:variable name="css" select="
      (for $a in @*[not(name() = $notCss)] return concat(name($a), ':', $a)),
      (if (@display-align) then concat('vertical-align:', if (@display-align = 'before') then 'top'
        else if (@display-align = 'after') then 'bottom' else if (@display-align = 'center') then 'middle' else 'baseline') else ()),
      (if (@linefeed-treatment = 'preserve') then 'white-space:pre-wrap' else ()),
      (if (@break-after = 'page') then 'page-break-after:always' else ()),
      (if (@break-before = 'page') then 'page-break-before:always' else ()),
      (if (@space-before) then concat('margin-top:', @space-before) else ()),
      (if (@space-after) then concat('margin-bottom:', @space-after) else ()),
      (if (@border-collapse) then concat('border-collapse:', @border-collapse) else ()),
      (if (@table-layout) then concat('table-layout:', @table-layout) else ())"/>
    <xsl:if test="@id"><xsl:attribute name="id" select="@id"/></xsl:if>
    <xsl:if test="exists($css)"><xsl:attribute name="style" select="string-join($css, ';')"/></xsl:if>
  </xsl:template>
</xsl:stylesheet>
