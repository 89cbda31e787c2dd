<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the XHTML of a dynamic label with 'Render XHTML' (DynamicLabel, inside one xhtml div) into one
     fo:block: paragraphs and headings become blocks, b/strong, i/em, u, span and a inlines, br a line
     break, ul/ol lists and tables FO lists and tables. The style attribute is copied as it is. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:h="http://www.w3.org/1999/xhtml"
                exclude-result-prefixes="h">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <xsl:template match="/h:div">
    <fo:block><xsl:apply-templates/></fo:block>
  </xsl:template>

  <xsl:template match="h:p | h:div | h:pre">
    <fo:block space-after="0.5em">
      <xsl:if test="self::h:pre"><xsl:attribute name="linefeed-treatment">preserve</xsl:attribute><xsl:attribute name="white-space-collapse">false</xsl:attribute><xsl:attribute name="font-family">Courier</xsl:attribute></xsl:if>
      <xsl:call-template name="style"/><xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="h:h1 | h:h2 | h:h3 | h:h4 | h:h5 | h:h6">
    <fo:block font-weight="bold" space-after="0.5em"
              font-size="{('2em', '1.5em', '1.17em', '1em', '0.83em', '0.67em')[number(substring(local-name(current()), 2))]}">
      <xsl:call-template name="style"/><xsl:apply-templates/>
    </fo:block>
  </xsl:template>

  <xsl:template match="h:b | h:strong"><fo:inline font-weight="bold"><xsl:call-template name="style"/><xsl:apply-templates/></fo:inline></xsl:template>
  <xsl:template match="h:i | h:em"><fo:inline font-style="italic"><xsl:call-template name="style"/><xsl:apply-templates/></fo:inline></xsl:template>
  <xsl:template match="h:u"><fo:inline text-decoration="underline"><xsl:call-template name="style"/><xsl:apply-templates/></fo:inline></xsl:template>
  <xsl:template match="h:span | h:font"><fo:inline><xsl:call-template name="style"/><xsl:apply-templates/></fo:inline></xsl:template>
  <xsl:template match="h:a[@href]"><fo:basic-link external-destination="url('{@href}')" text-decoration="underline"><xsl:apply-templates/></fo:basic-link></xsl:template>
  <xsl:template match="h:br"><fo:block/></xsl:template>

  <xsl:template match="h:ul | h:ol">
    <fo:list-block provisional-distance-between-starts="1.5em"><xsl:apply-templates select="h:li"/></fo:list-block>
  </xsl:template>

  <xsl:template match="h:li">
    <fo:list-item>
      <fo:list-item-label end-indent="label-end()">
        <fo:block><xsl:value-of select="if (parent::h:ol) then concat(count(preceding-sibling::h:li) + 1, '.') else '&#8226;'"/></fo:block>
      </fo:list-item-label>
      <fo:list-item-body start-indent="body-start()"><fo:block><xsl:apply-templates/></fo:block></fo:list-item-body>
    </fo:list-item>
  </xsl:template>

  <xsl:template match="h:table">
    <fo:table table-layout="fixed" width="100%"><xsl:call-template name="style"/>
      <fo:table-body><xsl:apply-templates select=".//h:tr"/></fo:table-body>
    </fo:table>
  </xsl:template>
  <xsl:template match="h:tr"><fo:table-row><xsl:apply-templates select="h:td | h:th"/></fo:table-row></xsl:template>
  <xsl:template match="h:td | h:th">
    <fo:table-cell>
      <xsl:if test="@colspan"><xsl:attribute name="number-columns-spanned" select="@colspan"/></xsl:if>
      <xsl:if test="@rowspan"><xsl:attribute name="number-rows-spanned" select="@rowspan"/></xsl:if>
      <fo:block><xsl:if test="self::h:th"><xsl:attribute name="font-weight">bold</xsl:attribute></xsl:if><xsl:apply-templates/></fo:block>
    </fo:table-cell>
  </xsl:template>

  <!-- Other elements give their content. -->
  <xsl:template match="h:*"><xsl:apply-templates/></xsl:template>

  <!-- The CSS declarations of the style attribute as FO properties of the same name. -->
  <xsl:template name="style">
    <xsl:for-each select="tokenize(@style, ';')[contains(., ':')]">
      <xsl:attribute name="{normalize-space(substring-before(., ':'))}" select="normalize-space(substring-after(., ':'))"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
